package casestandin;

import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.IsoDep;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

/**
 * Robolectric answers IsoDep.transceive itself; this hands it to the tag's service, as the real
 * IsoDep does, so an IsoDep read reaches the PhoneCaseTag stand-in.
 */
@Implements(IsoDep.class)
public class ShadowCaseIsoDep extends ShadowIsoDep {
    private Tag tag;

    @Implementation
    protected void __constructor__(Tag tag) {
        this.tag = tag;
    }

    /**
     * Connected, as on a phone, only while the tag is also still present.
     */
    @Implementation
    protected boolean isConnected() {
        try {
            return super.isConnected() && tag.getTagService().isPresent(tag.getServiceHandle());
        } catch (RemoteException e) {
            return false;
        }
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        try {
            TransceiveResult result = tag.getTagService().transceive(tag.getServiceHandle(), data, false);
            if (result == null) {
                throw new IOException("transceive failed");
            }
            return result.getResponseOrThrow();
        } catch (RemoteException e) {
            throw new IOException(e);
        }
    }
}
