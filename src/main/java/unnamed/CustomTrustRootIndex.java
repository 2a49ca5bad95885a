/*
 * Finds the trusted certificate that issued a given certificate by reflectively calling a supplied
 * lookup method on an X509TrustManager. Equality, hashing and the string form all derive from just
 * these two fields.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class CustomTrustRootIndex
        implements TrustRootLookup {

    public final X509TrustManager trustManager;
    public final Method findByIssuerAndSignatureMethod;

    public CustomTrustRootIndex(
            X509TrustManager trustManager,
            Method findByIssuerAndSignatureMethod
    ) {
        this.trustManager = trustManager;
        this.findByIssuerAndSignatureMethod = findByIssuerAndSignatureMethod;
    }

    @Override
    public final X509Certificate findByIssuerAndSignature(X509Certificate cert) {
        try {
            // The method runs with the trust manager as receiver and the certificate as its only
            // argument, and its result is treated as a TrustAnchor.
            Object invoke = this.findByIssuerAndSignatureMethod.invoke(this.trustManager, cert);
            return ((TrustAnchor) invoke).getTrustedCert();
        } catch (IllegalAccessException e) {
            // An access failure means the method cannot be called at all, so it surfaces as an
            // AssertionError rather than as a missing issuer.
            throw new AssertionError("unable to get issues and signature", e);
        } catch (InvocationTargetException e2) {
            // An exception thrown inside the lookup itself arrives wrapped here and is reported as
            // no issuer found.
            return null;
        }
    }

    @Override
    public final boolean equals(Object other) {
        return this == other ||
                (other instanceof CustomTrustRootIndex &&
                        this.trustManager.equals(((CustomTrustRootIndex) other).trustManager) &&
                        this.findByIssuerAndSignatureMethod.equals(((CustomTrustRootIndex) other).findByIssuerAndSignatureMethod));
    }

    @Override
    public final int hashCode() {
        return this.findByIssuerAndSignatureMethod.hashCode() + (this.trustManager.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "CustomTrustRootIndex(trustManager=" + this.trustManager + ", findByIssuerAndSignatureMethod=" + this.findByIssuerAndSignatureMethod + ')';
    }
}
