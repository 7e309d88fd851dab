/* Stand-in for the security toolkit's ASN1SM2Signature: an SM2 signature as the integers r and s. */
package cfca.sadk.org.bouncycastle.asn1.sm2;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;

public class ASN1SM2Signature {

    private final ASN1Integer r;

    private final ASN1Integer s;

    private ASN1SM2Signature(ASN1Integer r, ASN1Integer s) {
        this.r = r;
        this.s = s;
    }

    /** r is the first 32 bytes and s the last 32, each an unsigned big-endian number. */
    public static ASN1SM2Signature convertFrom64SignBytes(byte[] signature) {
        return new ASN1SM2Signature(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signature, 0, 32))),
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signature, 32, 64))));
    }

    public ASN1Integer getR() {
        return r;
    }

    public ASN1Integer getS() {
        return s;
    }
}
