package unnamed;

/**
 * Where a probe thread gets its configuration from.
 */
public interface ConfigSource {
}
