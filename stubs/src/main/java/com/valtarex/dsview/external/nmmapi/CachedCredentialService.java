// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi;

import java.util.*;

public interface CachedCredentialService {
    Map getDHSpec(long userOid) throws DSViewException;
    java.security.KeyPair generateDHKeyPair(java.math.BigInteger g, java.math.BigInteger p, Integer l) throws DSViewException;
    byte[] getPublicKey(Long token, long userOid) throws DSViewException;
    java.security.PublicKey generatePublicKey(byte[] encodedKey) throws DSViewException;
    Map getCredential(Long token, byte[] publicKey, String userName, long userOid) throws DSViewException;
    javax.crypto.SecretKey generateDESSecretKeyByDHKeys(java.security.PublicKey peerKey, java.security.PrivateKey ownKey) throws DSViewException;
    String decryptDataToString(javax.crypto.SecretKey key, byte[] data) throws DSViewException;
}
