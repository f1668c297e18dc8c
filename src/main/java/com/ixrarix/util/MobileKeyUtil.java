package com.ixrarix.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixrarix.mobilekey.model.MobileKey;
import com.legic.mobile.sdk.api.LegicMobileSdkManager;
import com.legic.mobile.sdk.api.exception.SdkException;
import com.legic.mobile.sdk.api.types.NeonFile;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import logging.AppLogger;

/**
 * The app's access to the LEGIC mobile key SDK: one manager per process, and the room key read from
 * the key file the hotel deployed to this device.
 *
 * The key file's metadata carries the stay, as the hotel's key issuing system writes it:
 * {@value #META_RESERVATION_ID}, {@value #META_ROOM}, {@value #META_CHECK_IN} and
 * {@value #META_CHECK_OUT}, the dates as {@value #META_DATE_FORMAT} (e.g. 2025-03-01T15:00:00+0900).
 */
public class MobileKeyUtil {

    public static final String META_RESERVATION_ID = "reservationId";
    public static final String META_ROOM = "room";
    public static final String META_CHECK_IN = "checkIn";
    public static final String META_CHECK_OUT = "checkOut";
    public static final String META_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /** Namespace of the LEGIC device id, so it never equals the app's own device id. */
    private static final String LEGIC_DEVICE_ID_NAMESPACE = "legic-device:";

    private static MobileKeyUtil instance;

    private final LegicMobileSdkManager legicManager;

    private MobileKeyUtil(Context context) {
        legicManager = LegicMobileSdkManager.getInstance(context.getApplicationContext());
    }

    /** The process's one instance; later calls return it whatever context they pass. */
    @NonNull
    public static synchronized MobileKeyUtil getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new MobileKeyUtil(context);
        }
        return instance;
    }

    @NonNull
    public LegicMobileSdkManager getLegicManager() {
        return legicManager;
    }

    /**
     * The room key on this device, built from its key file, or null when there is no key file (or
     * the device is not registered). With several key files, the one whose stay ends last wins.
     * A file whose metadata cannot be read is skipped.
     */
    @Nullable
    public MobileKey getKey() {
        MobileKey latest = null;
        for (NeonFile file : localFiles()) {
            MobileKey key = toMobileKey(file);
            if (key != null && (latest == null || key.getCheckOut().after(latest.getCheckOut()))) {
                latest = key;
            }
        }
        return latest;
    }

    /**
     * Checks, after a synchronisation, that the local key files can be read, i.e. the manager is
     * registered and usable. A device without key files still counts as a success.
     */
    public boolean keyDownload() {
        try {
            List<NeonFile> files = legicManager.getAllNeonFiles();
            AppLogger.INSTANCE.debug("## MOBILE_KEY_UTIL KEY_DOWNLOAD files : " + files.size());
            return true;
        } catch (SdkException e) {
            AppLogger.INSTANCE.error("## MOBILE_KEY_UTIL KEY_DOWNLOAD ERROR", e);
            return false;
        }
    }

    /**
     * Removes every key file from this device. The SDK also withdraws them at the back end, so a
     * later synchronisation does not bring them back.
     */
    public void keyDeleteAll() {
        for (NeonFile file : localFiles()) {
            try {
                legicManager.requestRemoveNeonFile(file);
                AppLogger.INSTANCE.debug("## MOBILE_KEY_UTIL KEY_DELETE " + file.getDisplayName());
            } catch (SdkException e) {
                AppLogger.INSTANCE.error("## MOBILE_KEY_UTIL KEY_DELETE ERROR " + file.getDisplayName(), e);
            }
        }
    }

    /** True when a room key is on this device and its stay has not ended. */
    public boolean isAvailable() {
        MobileKey key = getKey();
        return key != null && !key.isExpired();
    }

    /**
     * The device id this device uses at the LEGIC back end, derived from the app's device id: the
     * same app device id always gives the same LEGIC id (a name-based UUID). Null or empty gives
     * null.
     */
    @Nullable
    public static String getLegicDeviceId(@Nullable String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        byte[] name = (LEGIC_DEVICE_ID_NAMESPACE + id).getBytes(StandardCharsets.UTF_8);
        return UUID.nameUUIDFromBytes(name).toString();
    }

    /** The local key files, empty when the manager cannot list them. */
    private List<NeonFile> localFiles() {
        try {
            return legicManager.getAllNeonFiles();
        } catch (SdkException e) {
            AppLogger.INSTANCE.debug("## MOBILE_KEY_UTIL no local key files : " + e.getMessage());
            return new ArrayList<>();
        }
    }

    @Nullable
    private static MobileKey toMobileKey(NeonFile file) {
        Map<String, String> meta = file.getMetaData();
        String reservation = meta.get(META_RESERVATION_ID);
        String room = meta.get(META_ROOM);
        Date checkIn = parseDate(meta.get(META_CHECK_IN));
        Date checkOut = parseDate(meta.get(META_CHECK_OUT));
        if (reservation == null || room == null || checkIn == null || checkOut == null) {
            AppLogger.INSTANCE.warning("## MOBILE_KEY_UTIL unreadable key file " + file.getDisplayName() + " : " + meta);
            return null;
        }
        return new MobileKey(file, reservation, room, checkIn, checkOut);
    }

    @Nullable
    private static Date parseDate(@Nullable String text) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(META_DATE_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
