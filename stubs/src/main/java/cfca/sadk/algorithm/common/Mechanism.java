/* Stand-in for the security toolkit's Mechanism: names an algorithm, e.g. "SHA-256". */
package cfca.sadk.algorithm.common;

public class Mechanism {

    private final String mechanismType;

    public Mechanism(String mechanismType) {
        this.mechanismType = mechanismType;
    }

    public String getMechanismType() {
        return mechanismType;
    }

    @Override
    public String toString() {
        return mechanismType;
    }
}
