/* Stand-in for the security toolkit's FastEncoding: a certificate as an ASN.1 element of a set. */
package cfca.sadk.asn1;

import cfca.sadk.x509.certificate.X509Cert;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;

public class FastEncoding extends ASN1Object {

    private final X509Cert cert;

    public FastEncoding(X509Cert cert) {
        this.cert = cert;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return cert.getCertificate().toASN1Primitive();
    }
}
