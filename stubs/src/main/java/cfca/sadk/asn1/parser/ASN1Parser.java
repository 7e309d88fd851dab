/* Stand-in for the security toolkit's ASN1Parser: DER encoding of an ASN.1 object. */
package cfca.sadk.asn1.parser;

import cfca.sadk.algorithm.common.PKIException;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;

public class ASN1Parser {

    public static byte[] parseDERObj2Bytes(ASN1Encodable object) throws PKIException {
        try {
            return object.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new PKIException("DER encoding failed", e);
        }
    }
}
