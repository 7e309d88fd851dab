/* Stand-in for the security toolkit's Session on a crypto device: software only, it holds nothing. */
package cfca.sadk.lib.crypto;

public class Session {
}
