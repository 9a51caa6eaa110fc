package nl.galtatia.euedl.service;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.DefaultFileSystem;
import org.jmrtd.PassportService;
import org.jmrtd.Util;
import org.jmrtd.protocol.BACResult;
import org.jmrtd.protocol.EACCAResult;
import org.jmrtd.protocol.PACEResult;
import org.jmrtd.protocol.ReadBinaryAPDUSender;

/**
 * Card service for European driving licences (ISO/IEC 18013-3). It works as JMRTD's passport
 * service, except that it selects the driving licence application, runs basic access protection
 * (BAP) for a {@link BAPKeySpec} and reads the licence's files (DGn is EF '000n', EF.COM '001E',
 * EF.SOD '001D') through its own file system, which follows every secure messaging session the
 * passport service sets up.
 */
public class DrivingLicenseService extends PassportService {

    /** AID of the ISO/IEC 18013 driving licence application. */
    private static final byte[] EDL_AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x48, 0x02, 0x00};

    private final ReadBinaryAPDUSender readBinarySender;
    private final DefaultFileSystem licenceFileSystem;
    private boolean isLicenceSelected;

    public DrivingLicenseService(CardService service, int maxTranceiveLength, int maxBlockSize,
                                 boolean isSFIEnabled, boolean shouldCheckMAC) throws CardServiceException {
        super(service, maxTranceiveLength, maxBlockSize, isSFIEnabled, shouldCheckMAC);
        // A separate sender used both for selecting the licence application and by the licence
        // file system.
        this.readBinarySender = new ReadBinaryAPDUSender(service);
        // A file's short file identifier is the low byte of its FID.
        Map<Short, Byte> fidToSFI = new HashMap<>();
        // DG1 to DG14 are FIDs 0x0001 to 0x000E, and each SFI equals the FID's low byte; for
        // example, 0x000C gives SFI 0x0C.
        for (short fid = 0x0001; fid <= 0x000E; fid++) {
            fidToSFI.put(fid, (byte) fid);
        }
        // EF.SOD and EF.COM follow the same rule.
        fidToSFI.put((short) 0x001D, (byte) 0x1D);
        fidToSFI.put((short) 0x001E, (byte) 0x1E);
        // The file system starts without secure messaging; the doBAC, doPACE and doEACCA overrides
        // give it each new wrapper.
        this.licenceFileSystem = new DefaultFileSystem(readBinarySender, isSFIEnabled, fidToSFI);
    }

    /**
     * Selects the driving licence application, under the PACE session when PACE has succeeded.
     */
    @Override
    public void sendSelectApplet(boolean hasPACESucceeded) throws CardServiceException {
        // After PACE the select must go through the PACE session; otherwise it is sent in plain.
        readBinarySender.sendSelectApplet(hasPACESucceeded ? getWrapper() : null, EDL_AID);
        // This is set only after the select returns, so if it throws, reads keep going to the
        // master file.
        isLicenceSelected = true;
    }

    /**
     * Before the application is selected, files are read from the master file as the passport
     * service does (e.g. EF.CardAccess).
     */
    @Override
    public synchronized CardFileInputStream getInputStream(short fid, int maxBlockLength) throws CardServiceException {
        if (!isLicenceSelected) {
            return super.getInputStream(fid, maxBlockLength);
        }
        // selectFile and the stream share the file system's selection state, so a read is not
        // interleaved with another selection.
        synchronized (licenceFileSystem) {
            licenceFileSystem.selectFile(fid);
            return new CardFileInputStream(maxBlockLength, licenceFileSystem);
        }
    }

    /**
     * A BAP key derives its 3DES session set-up keys from its key seed, as BAC does; any other key
     * goes to BAC.
     */
    @Override
    public synchronized BACResult doBAC(AccessKeySpec key) throws CardServiceException {
        if (!(key instanceof BAPKeySpec)) {
            // A plain BAC key is handled by the passport service; its session is then given to the
            // licence file system.
            BACResult result = super.doBAC(key);
            licenceFileSystem.setWrapper(result.getWrapper());
            return result;
        }
        try {
            byte[] keySeed = key.getKey();
            // Encryption and MAC keys are derived from the seed as for BAC.
            SecretKey kEnc = Util.deriveKey(keySeed, Util.ENC_MODE);
            SecretKey kMac = Util.deriveKey(keySeed, Util.MAC_MODE);
            // This calls the override below, which hands the session to the licence file system.
            // The result names the BAP key that was used.
            return new BACResult(key, doBAC(kEnc, kMac).getWrapper());
        } catch (GeneralSecurityException e) {
            throw new CardServiceException("Error during BAP", e);
        }
    }

    @Override
    public synchronized BACResult doBAC(SecretKey kEnc, SecretKey kMac) throws CardServiceException, GeneralSecurityException {
        BACResult result = super.doBAC(kEnc, kMac);
        // Without this, reads of licence files would not use the new session.
        licenceFileSystem.setWrapper(result.getWrapper());
        return result;
    }

    @Override
    public synchronized PACEResult doPACE(AccessKeySpec keySpec, String oid, AlgorithmParameterSpec params, BigInteger parameterId) throws CardServiceException {
        PACEResult result = super.doPACE(keySpec, oid, params, parameterId);
        // Taken from the service after PACE, since it now holds the new session.
        licenceFileSystem.setWrapper(getWrapper());
        return result;
    }

    @Override
    public synchronized EACCAResult doEACCA(BigInteger keyId, String oid, String publicKeyOID, PublicKey publicKey) throws CardServiceException {
        EACCAResult result = super.doEACCA(keyId, oid, publicKeyOID, publicKey);
        // Chip authentication replaces the session, so the licence file system must switch to the
        // new one.
        licenceFileSystem.setWrapper(getWrapper());
        return result;
    }

    @Override
    public int getMaxReadBinaryLength() {
        // Reads after selection go through the licence file system, so its limit is the one that
        // applies.
        return licenceFileSystem.getMaxReadBinaryLength();
    }
}
