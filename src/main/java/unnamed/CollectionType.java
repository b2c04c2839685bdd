package unnamed;

/**
 * How a variable is collected; the names are the collectionType values of the variables file.
 */
public enum CollectionType {
    scalar,
    walk,
    none
}
