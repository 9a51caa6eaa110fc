/*
 * Prepares and runs a blinded Chip Authentication exchange. The static generateParameters methods
 * pick the chip's CA info and public key from the security infos. They then create a new ephemeral
 * key pair or rebuild one from a PKCS#8 private key, compute the shared secret with the chip key,
 * start secure messaging from it, and wrap a READ BINARY command in advance. The results come back
 * as CAParameters. An instance holds a card service, an EAC CA capable sender and the current
 * wrapper. Its doBlindedCA sends the ephemeral public key and then transmits the prewrapped
 * command, so parameters must be generated first.
 */
package nl.galtatia.mrtd;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import nl.galtatia.mrtd.ReaderConfig.AgreementTypePreferredOrder;
import nl.galtatia.mrtd.ReaderConfig.SymmetricCipherPreferredOrder;

import org.jmrtd.APDULevelEACCACapable;
import org.jmrtd.Util;
import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.protocol.EACCAProtocol;
import org.jmrtd.protocol.SecureMessagingWrapper;

/**
 * Blinded Chip Authentication protocol.
 */
public class BlindedCAProtocol {

    /**
     * Defaults applied by the generateParameters overloads that take no preference arguments.
     */
    public final static ReaderConfig.SymmetricCipherPreferredOrder DEFAULT_SYMMETRIC_CIPHER_PREFERRED_ORDER = ReaderConfig.SymmetricCipherPreferredOrder.PREFER_DESEDE_OVER_AES;
    public final static ReaderConfig.AgreementTypePreferredOrder DEFAULT_AGREEMENT_TYPE_PREFERRED_ORDER = ReaderConfig.AgreementTypePreferredOrder.PREFER_ECDH_OVER_DH;

    /**
     * One shared provider for every key factory and key pair generator in this class.
     */
    private final static Provider provider = Util.getBouncyCastleProvider();
    /**
     * service, wrapper and eaccaCapable are used only by doBlindedCA; the static parameter
     * generation never touches them.
     */
    private final CardService service;
    private final SecureMessagingWrapper wrapper;
    private final APDULevelEACCACapable eaccaCapable;
    private final static Logger logger = Logger.getLogger("nl.galtatia.reader");

    public BlindedCAProtocol(CardService service, APDULevelEACCACapable eaccaCapable, SecureMessagingWrapper wrapper) {
        this.service = service;
        this.eaccaCapable = eaccaCapable;
        this.wrapper = wrapper;
    }

    @Deprecated
    public static CAParameters generateParameters(DG14File dg14File) {
        return generateParameters(dg14File.getSecurityInfos());
    }

    /**
     * Recomputes the public half from the private key alone. For DH, y = g^x mod p; with p = 23, g
     * = 5 and x = 6 this gives 15625 mod 23 = 8. For ECDH the point is Q = s·G on the key's curve.
     * Any other algorithm name throws IllegalArgumentException.
     */
    public static PublicKey recoverKeyAgreementPublicKey(String algorithm, PrivateKey privateKey) throws GeneralSecurityException {
        KeyFactory kf = KeyFactory.getInstance(algorithm, provider);
        if ("DH".equals(algorithm)) {
            DHPrivateKey dhPrivateKey = (DHPrivateKey) privateKey;
            DHParameterSpec params = dhPrivateKey.getParams();
            BigInteger y = params.getG().modPow(dhPrivateKey.getX(), params.getP());
            DHPublicKeySpec keySpec = new DHPublicKeySpec(y, params.getP(), params.getG());
            return kf.generatePublic(keySpec);
        } else if ("ECDH".equals(algorithm)) {
            ECPrivateKey ecPrivateKey = (ECPrivateKey) privateKey;
            ECParameterSpec params = ecPrivateKey.getParams();
            ECPoint generator = ecPrivateKey.getParams().getGenerator();
            ECPoint q = org.jmrtd.Util.multiply(ecPrivateKey.getS(), generator, params);
            return kf.generatePublic(new ECPublicKeySpec(q, params));
        } else {
            throw new IllegalArgumentException("Unsupported agreement algorithm");
        }
    }

    /**
     * Unpacks the parameter object into the four-argument doBlindedCA.
     */
    public ResponseAPDU doBlindedCA(BlindedCAParameters blindedCAParameters) throws CardServiceException {
        return doBlindedCA(blindedCAParameters.getKeyId(), blindedCAParameters.getOid(), blindedCAParameters.getEphemeralPublicKey(), blindedCAParameters.getChallenge());
    }

    /**
     * Uses the default cipher and agreement preferences together with a caller-supplied PKCS#8
     * private key.
     */
    public static CAParameters generateParameters(DG14File dg14File, byte[] privateKeyData) {
        return generateParameters(dg14File.getSecurityInfos(), DEFAULT_SYMMETRIC_CIPHER_PREFERRED_ORDER, DEFAULT_AGREEMENT_TYPE_PREFERRED_ORDER, privateKeyData);
    }

    public static CAParameters generateParameters(Collection<SecurityInfo> securityInfos) {
        return generateParameters(securityInfos, DEFAULT_SYMMETRIC_CIPHER_PREFERRED_ORDER, DEFAULT_AGREEMENT_TYPE_PREFERRED_ORDER);
    }

    public static CAParameters generateParameters(Collection<SecurityInfo> securityInfos, SymmetricCipherPreferredOrder symmetricCipherPreferredOrder, AgreementTypePreferredOrder agreementTypePreferredOrder) {
        return generateParameters(securityInfos, symmetricCipherPreferredOrder, agreementTypePreferredOrder, null);
    }

    /**
     * The public key is sent first, under the current wrapper, through EACCAProtocol. The nonce
     * command, already wrapped with the new session keys, is then transmitted as is, and its
     * response is returned without further handling.
     */
    public ResponseAPDU doBlindedCA(BigInteger chipAuthenticationKeyId, String agreementAlg, PublicKey ephemeralPublicKey, CommandAPDU nonceCommand) throws CardServiceException {
        EACCAProtocol.sendPublicKey(eaccaCapable, wrapper, agreementAlg, chipAuthenticationKeyId, ephemeralPublicKey);
        return service.transmit(nonceCommand);
    }

    /**
     * Generates the Blinded CA parameters based on the preferred orders.
     *
     * @param securityInfos collection of security infos (typically found on the MRTD in EF.DG14)
     * @param symmetricCipherPreferredOrder preferred order of 3DES and AES
     * @param agreementTypePreferredOrder preferred order of ECDH and DH
     * @param privateKeyData PKCS#8 encoded ephemeral private key, or null to generate a new key pair
     *
     * @return the newly generated parameters
     */
    public static CAParameters generateParameters(Collection<SecurityInfo> securityInfos, SymmetricCipherPreferredOrder symmetricCipherPreferredOrder, AgreementTypePreferredOrder agreementTypePreferredOrder, byte[] privateKeyData) {

        /* Preferred ChipAuthenticationInfo. (used to get key id and algorithm. Could be null.) */
        ChipAuthenticationInfo chipAuthenticationInfo = SecurityInfoUtil.getPreferredChipAuthenticationInfo(securityInfos, symmetricCipherPreferredOrder, agreementTypePreferredOrder);

        /* ChipAuthenticationPublicKeyInfo are always needed, either to get key id and agreement algorithm or to get public key. */
        ChipAuthenticationPublicKeyInfo chipAuthenticationPublicKeyInfo = selectPublicKeyInfo(chipAuthenticationInfo, securityInfos, agreementTypePreferredOrder);

        // Returns null when no public key info matches, whether selected by key id or by
        // preference.
        if (chipAuthenticationPublicKeyInfo == null) {
            return null;
        }

        // A key info without a subject public key also yields null rather than an exception.
        PublicKey publicKey = chipAuthenticationPublicKeyInfo.getSubjectPublicKey();
        if (publicKey == null) {
            return null;
        }
        // The info's own OID wins. Otherwise a 3DES CA OID is derived from the public key info's
        // OID.
        String agreementAlg = resolveAgreementOid(chipAuthenticationInfo, chipAuthenticationPublicKeyInfo);
        /* The agreement algorithm to use, DH or ECDH. */
        String keyAgreementAlgorithm = ChipAuthenticationInfo.toKeyAgreementAlgorithm(agreementAlg);
        // Unlike the null returns above, unknown or non-DH/ECDH algorithms throw
        // IllegalArgumentException.
        if (keyAgreementAlgorithm == null) {
            throw new IllegalArgumentException("Unknown agreement algorithm");
        }

        if (!"ECDH".equals(keyAgreementAlgorithm) && !"DH".equals(keyAgreementAlgorithm)) {
            throw new IllegalArgumentException("Unsupported agreement algorithm, expected ECDH or DH, found " + keyAgreementAlgorithm);
        }

        /* Chip Authentication key id. */
        BigInteger keyId = chipAuthenticationPublicKeyInfo.getKeyId();

        // Without private key data a fresh random key pair is generated on the chip key's domain
        // parameters.
        if (privateKeyData == null) {
            /* Our ephemeral key pair for use in the EAC protocol. */
            KeyPair ephemeralKeyPair = generateEphemeralKeyPair(keyAgreementAlgorithm, publicKey);
            return createCAParameters(keyAgreementAlgorithm, keyId, agreementAlg, publicKey, ephemeralKeyPair);
        } else {
            // With private key data the PKCS#8 key is decoded with the agreement algorithm's
            // factory and its public half recomputed. The same private key therefore always gives
            // the same ephemeral public key and shared secret. Any decoding or recovery failure is
            // reported as IllegalArgumentException and the cause is dropped.
            try {
                KeyFactory keyfactory = KeyFactory.getInstance(keyAgreementAlgorithm, provider);
                PrivateKey privateKey = keyfactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyData));
                PublicKey recoveredPublicKey = recoverKeyAgreementPublicKey(keyAgreementAlgorithm, privateKey);
                KeyPair ephemeralKeyPair = new KeyPair(recoveredPublicKey, privateKey);
                return createCAParameters(keyAgreementAlgorithm, keyId, agreementAlg, publicKey, ephemeralKeyPair);
            } catch (GeneralSecurityException e) {
                throw new IllegalArgumentException("Could not decode private key");
            }
        }

    }

    /**
     * Derives the shared secret from the chip's public key and our ephemeral private key, and
     * builds a new secure messaging wrapper from it. A GeneralSecurityException is logged and
     * makes this return null, which generateParameters passes on to its caller.
     */
    private static CAParameters createCAParameters(String keyAgreementAlgorithm, BigInteger keyId, String agreementAlg, PublicKey publicKey, KeyPair ephemeralKeyPair) {
        PrivateKey ephemeralPrivateKey = ephemeralKeyPair.getPrivate();
        PublicKey ephemeralPublicKey = ephemeralKeyPair.getPublic();

        byte[] keySeed;
        SecureMessagingWrapper newWrapper;
        try {
            keySeed = EACCAProtocol.computeSharedSecret(keyAgreementAlgorithm, publicKey, ephemeralPrivateKey);
            newWrapper = EACCAProtocol.restartSecureMessaging(agreementAlg, keySeed, 256, true);
        } catch (GeneralSecurityException gse) {
            logger.log(Level.WARNING, "Exception", gse);
            return null;
        }

        /* READ BINARY with a short file identifier, wrapped with the new secure messaging keys. */
        CommandAPDU commandAPDU = new CommandAPDU(0x00, 0xB0, 0x8E, 0x00, 200);
        // P1 0x8E sets the high bit, which by ISO 7816-4 marks a short file identifier, here 14.
        // P2 0 is the offset and up to 200 bytes are requested. The command is wrapped now, so the
        // card's reply can only be read with the keys derived from this shared secret.
        CommandAPDU challenge = newWrapper.wrap(commandAPDU);
        BlindedCAParameters blindedCAParameters = new BlindedCAParameters(keyId, agreementAlg, ephemeralPublicKey, challenge);
        // The ephemeral private key is returned alongside the parameters; only its public half
        // goes into BlindedCAParameters.
        return new CAParameters(blindedCAParameters, ephemeralPrivateKey);
    }

    /**
     * Takes the domain parameters from the chip key so the ephemeral key lies in the same group or
     * on the same curve. Other names give null, but generateParameters has already limited the
     * algorithm to DH or ECDH.
     */
    private static AlgorithmParameterSpec getAgreementParams(String agreementAlg, PublicKey key) {
        if ("DH".equals(agreementAlg)) {
            return ((DHPublicKey) key).getParams();
        } else if ("ECDH".equals(agreementAlg)) {
            return ((ECPublicKey) key).getParams();
        }
        return null;

    }

    /**
     * With a chosen CA info, the public key info is looked up by that info's key id. Otherwise the
     * preferred public key info is chosen by agreement type alone.
     */
    private static ChipAuthenticationPublicKeyInfo selectPublicKeyInfo(ChipAuthenticationInfo chipAuthenticationInfo, Collection<SecurityInfo> securityInfos, AgreementTypePreferredOrder agreementTypePreferredOrder) {
        if (chipAuthenticationInfo != null) {
            return SecurityInfoUtil.getChipAuthenticationPublicKeyInfo(chipAuthenticationInfo.getKeyId(), securityInfos);
        }
        return SecurityInfoUtil.getPreferredChipAuthenticationPublicKeyInfo(securityInfos, agreementTypePreferredOrder);
    }

    /**
     * Returns null when the CA info gives no OID and the public key OID is neither ECDH nor DH.
     */
    private static String resolveAgreementOid(ChipAuthenticationInfo chipAuthenticationInfo, ChipAuthenticationPublicKeyInfo chipAuthenticationPublicKeyInfo) {
        String agreementAlg = chipAuthenticationInfo == null ? null : chipAuthenticationInfo.getObjectIdentifier();
        if (agreementAlg != null) {
            return agreementAlg;
        }
        String keyAgreementAlg = chipAuthenticationPublicKeyInfo.getObjectIdentifier();
        if (SecurityInfo.ID_PK_ECDH.equals(keyAgreementAlg)) {
            return SecurityInfo.ID_CA_ECDH_3DES_CBC_CBC;
        } else if (SecurityInfo.ID_PK_DH.equals(keyAgreementAlg)) {
            return SecurityInfo.ID_CA_DH_3DES_CBC_CBC;
        }
        return null;
    }

    /**
     * Both failures become IllegalStateException. The provider lacking DH or ECDH, or rejecting
     * the chip's parameters, therefore surfaces as an unchecked error.
     */
    private static KeyPair generateEphemeralKeyPair(String agreementAlg, PublicKey key) {
        AlgorithmParameterSpec agreementParams = getAgreementParams(agreementAlg, key);
        KeyPairGenerator kpg;
        try {
            kpg = KeyPairGenerator.getInstance(agreementAlg, provider);
        } catch (NoSuchAlgorithmException nsae) {
            throw new IllegalStateException("Cannot create create EC or DH keypair generator", nsae);
        }
        try {
            kpg.initialize(agreementParams);
        } catch (InvalidAlgorithmParameterException iape) {
            throw new IllegalStateException("Cannot initialize keypair generator with controlled parameters", iape);
        }
        return kpg.generateKeyPair();
    }

    /**
     * Pairs the parameters to send with the matching ephemeral private key.
     */
    public static class CAParameters {

        private final BlindedCAParameters blindedCAParameters;
        private final PrivateKey ephemeralPrivateKey;

        public CAParameters(BlindedCAParameters blindedCAParameters, PrivateKey ephemeralPrivateKey) {
            this.blindedCAParameters = blindedCAParameters;
            this.ephemeralPrivateKey = ephemeralPrivateKey;
        }

        public BlindedCAParameters getBlindedCAParameters() {
            return blindedCAParameters;
        }

        public PrivateKey getEphemeralPrivateKey() {
            return ephemeralPrivateKey;
        }
    }

}
