// Stand-in for the image decoder factory type DelegatingAdapter declares (no members are called through it).
package imagedecode;

public interface DecoderFactory {
}
