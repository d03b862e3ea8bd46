// Stand-in for a dependency-injection factory of a value.
package provider;

public interface ValueFactory {
    Object get();
}
