package com.obratix.pikatansikatanlondo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets an audio item as the default ringtone, notification sound or alarm sound: the track (a
 * bundled asset, its cached file or a download) is copied to the matching public folder, added
 * to the MediaStore and made the default. The outcome is broadcast as RINGTONE_SET or ERROR and
 * shown in a toast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The cache file the screens keep their downloads in
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Takes the extras AUDIO_ITEM (AudioItem), AUDIO_FOLDER (asset folder, may be null) and
     * RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.obratix.pikatansikatanlondo.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.obratix.pikatansikatanlondo.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.obratix.pikatansikatanlondo.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        boolean set = false;
        try {
            set = item != null && setAs(item, folder, type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        Intent result = new Intent(set ? "com.obratix.pikatansikatanlondo.SetRingtoneService.RINGTONE_SET"
                : "com.obratix.pikatansikatanlondo.SetRingtoneService.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        String label = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        final String message = set ? getString(R.string.ringtone_set, item.title, label)
                : getString(R.string.unable_to_set_ringtone, label);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Copies the track, registers it and makes it the default; returns false when the MediaStore
     * refuses it.
     */
    private boolean setAs(AudioItem item, String folder, int type) throws IOException {
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        dir.mkdirs();
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name != null && name.length() > 0 ? name : "ringtone");

        InputStream in = open(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = file.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A copy set before is replaced, so the file is listed only once
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri newUri = getContentResolver().insert(table, values);
        if (newUri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
        return true;
    }

    /**
     * Opens the bundled asset, the cached file when the audio cache holds one, or the URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache != null && cache.isCached(item.uri)) {
            File cached = new File(cache.getFilePath(item.uri));
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        return new URL(item.uri).openStream();
    }
}
