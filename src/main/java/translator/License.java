package translator;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/*
 * Licence check: a licence is a signature of this machine's system ID, made with the private half
 * of the key below, stored in the preferences.
 */
public class License {

    private static final String PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE6Dj5fTu/Tiu7EJawo726q94lJuA09ZGng8+a48MlIBToUkS5wNd54LceqfYrsvW3TbRPF5CfhQyWp++jI/iNlg==";

    /*
     * True only for a stored licence that verifies for this machine.
     */
    public static boolean validateLicense() {
        if (AppPreferences.license == null || AppPreferences.license.isEmpty()) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initVerify(key);
            sig.update(AppPreferences.systemID.getBytes("UTF-8"));
            return sig.verify(Base64.getDecoder().decode(AppPreferences.license));
        } catch (Exception ex) {
            return false;
        }
    }
}
