// Stand-in for a dependency-injection provider of an instance (here the Context).
package inject;

public interface InstanceProvider {
    Object get();
}
