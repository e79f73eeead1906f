// Stand-in of the management server's (host's) CachedCredentialService: the host is not rebuilt; the
// passwords it caches for its users live in memory. See README "Host stand-in".
package com.valtarex.dsview.host;

import com.valtarex.dsview.external.nmmapi.CachedCredentialService;
import com.valtarex.dsview.external.nmmapi.DSViewException;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DESKeySpec;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;

/**
 * A user's cached password is handed out encrypted: the caller gets DH parameters and a token,
 * makes its own DH key pair, fetches the host's public key for the token and sends its own; both
 * sides derive the same DES key from the DH secret, which encrypts and decrypts the password.
 */
public class MemoryCredentialCache implements CachedCredentialService {
    private static final String CIPHER = "DES/ECB/PKCS5Padding";

    private final Map<Long, String[]> users = new HashMap<Long, String[]>();
    private final Map<Long, Object[]> exchanges = new HashMap<Long, Object[]>();
    private final SecureRandom random = new SecureRandom();

    /** The host caches the password a user logged in with. */
    public synchronized void cache(long userOid, String userName, String password) {
        users.put(Long.valueOf(userOid), new String[] { userName, password });
    }

    public synchronized Map getDHSpec(long userOid) throws DSViewException {
        if (!users.containsKey(Long.valueOf(userOid))) {
            throw new DSViewException("no cached credential for user " + userOid);
        }
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
            kpg.initialize(2048, random);
            KeyPair own = kpg.generateKeyPair();
            Long token = Long.valueOf(random.nextLong() & Long.MAX_VALUE);
            exchanges.put(token, new Object[] { Long.valueOf(userOid), own });
            DHParameterSpec params = ((DHPublicKey) own.getPublic()).getParams();
            Map spec = new HashMap();
            spec.put("avctCachedCredentialToken", token);
            spec.put("avctCachedCredentialG", params.getG());
            spec.put("avctCachedCredentialP", params.getP());
            spec.put("avctCachedCredentialL", Integer.valueOf(params.getL()));
            return spec;
        } catch (GeneralSecurityException e) {
            throw new DSViewException("cannot make DH parameters", e);
        }
    }

    public KeyPair generateDHKeyPair(BigInteger g, BigInteger p, Integer l) throws DSViewException {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
            kpg.initialize(new DHParameterSpec(p, g, l == null ? 0 : l.intValue()), random);
            return kpg.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new DSViewException("cannot make a DH key pair", e);
        }
    }

    private KeyPair exchange(Long token, long userOid) throws DSViewException {
        Object[] ex = exchanges.get(token);
        if (ex == null || ((Long) ex[0]).longValue() != userOid) {
            throw new DSViewException("unknown credential token");
        }
        return (KeyPair) ex[1];
    }

    public synchronized byte[] getPublicKey(Long token, long userOid) throws DSViewException {
        return exchange(token, userOid).getPublic().getEncoded();
    }

    public PublicKey generatePublicKey(byte[] encodedKey) throws DSViewException {
        try {
            return KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(encodedKey));
        } catch (GeneralSecurityException e) {
            throw new DSViewException("not a DH public key", e);
        }
    }

    /** The password, encrypted with the key both sides derive; the token serves once. */
    public synchronized Map getCredential(Long token, byte[] publicKey, String userName, long userOid)
            throws DSViewException {
        KeyPair own = exchange(token, userOid);
        exchanges.remove(token);
        String[] user = users.get(Long.valueOf(userOid));
        if (userName != null && !userName.equals(user[0])) {
            throw new DSViewException("user " + userName + " does not match the cached credential");
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, generateDESSecretKeyByDHKeys(generatePublicKey(publicKey), own.getPrivate()));
            Map credential = new HashMap();
            credential.put("avctCachedCredentialPassword", cipher.doFinal(user[1].getBytes(StandardCharsets.UTF_8)));
            return credential;
        } catch (GeneralSecurityException e) {
            throw new DSViewException("cannot encrypt the credential", e);
        }
    }

    /** The DES key made of the first 8 bytes of the DH shared secret. */
    public SecretKey generateDESSecretKeyByDHKeys(PublicKey peerKey, PrivateKey ownKey) throws DSViewException {
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("DH");
            agreement.init(ownKey);
            agreement.doPhase(peerKey, true);
            return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(agreement.generateSecret()));
        } catch (GeneralSecurityException e) {
            throw new DSViewException("cannot derive the DES key", e);
        }
    }

    public String decryptDataToString(SecretKey key, byte[] data) throws DSViewException {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new DSViewException("cannot decrypt the credential", e);
        }
    }
}
