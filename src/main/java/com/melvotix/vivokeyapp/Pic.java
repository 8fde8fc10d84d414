/*
 * Stores bitmaps as files in the app's private files directory and makes size-limited scaled
 * copies of them off the calling thread. getScaledImage is the hub: given a full-size filename and
 * a scaled filename, it runs a ScaledBitmapWorker thread that either loads the existing scaled
 * file or decodes the full file, shrinks it and saves the scaled PNG, then reports through
 * UserContentReceiver. The static bitmapLoadResponders map is shared by all callers, so concurrent
 * requests for one file share one worker. scaledPics is a static in-memory cache keyed by prefix,
 * and the delete and move methods clear it. The avatar helpers build filenames from a prefix plus
 * suffixes, and move, delete, upload and download those files.
 */
package com.melvotix.vivokeyapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Pic {
    private static final String TAG = "Pic";

    public static final String AVATAR_PREFIX = "avatar";
    public static final String AVATAR_INCOMING_PREFIX = "avatar_incoming";
    public static final int FULL_AVATAR_MAX_DIMENSION = 1024;
    /**
     * Longest side, in pixels, of the scaled images that getScaledPic produces for a prefix.
     */
    public static final int SCALED_AVATAR_MAX_DIMENSION = 256;
    /**
     * A prefix names a family of files: the bare prefix holds the full image, prefix plus
     * SCALED_EXT holds the scaled copy, and prefix plus ORIG_EXT holds a further copy that
     * deleteAvatar and moveIncomingAvatarToAvatar handle alongside the other two.
     */
    static final String SCALED_EXT = "_scaled";
    static final String ORIG_EXT = "_orig";

    private String filename;

    public Pic(String filename) {
        this.filename = filename;
    }

    /**
     * getFileStreamPath resolves the name in the same private files directory that getFilesDir and
     * openFileOutput use elsewhere in this class.
     */
    static boolean exists(Context ctx, String filename) {
        File file = ctx.getFileStreamPath(filename);
        return file.exists();
    }

    boolean exists(Context ctx) {
        return exists(ctx, filename);
    }

    /**
     * Decodes the whole file at full resolution. It gives null when the file is missing, and
     * BitmapFactory also gives null when the bytes are not a decodable image.
     */
    public Bitmap asBitmap(Context ctx) {
        File file = ctx.getFileStreamPath(filename);
        if (file == null) return null;

        if (file.exists()) {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } else {
            return null;
        }
    }

    /**
     * Reads the EXIF tags of the stored file, for use with rotateByExif.
     */
    public ExifInterface getExifInfo(Context ctx) throws IOException {
        File file = ctx.getFileStreamPath(filename);
        if (file == null) return null;
        return new ExifInterface(file.getAbsolutePath());
    }

    /**
     * Undefined, normal and unrecognised orientation values return the very same bitmap untouched.
     * Every other listed value returns a new bitmap and recycles the input, so a caller must stop
     * using the bitmap it passed once a different one comes back.
     */
    public static Bitmap rotateByExif(Bitmap bitmap, ExifInterface exif) {
        Matrix matrix = new Matrix();
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
        case ExifInterface.ORIENTATION_UNDEFINED:
        case ExifInterface.ORIENTATION_NORMAL:
        default:
            return bitmap;
        case ExifInterface.ORIENTATION_ROTATE_90:
            matrix.setRotate(90);
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            matrix.setRotate(180);
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
            matrix.setRotate(-90);
            break;
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            matrix.setScale(-1, 1);
            break;
        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            // A vertical flip is produced as a 180-degree turn followed by a horizontal mirror.
            // postScale applies after the rotation.
            matrix.setRotate(180);
            matrix.postScale(-1, 1);
            break;
        case ExifInterface.ORIENTATION_TRANSPOSE:
            // Transpose and transverse are each a quarter turn, in opposite directions, followed
            // by a horizontal mirror.
            matrix.setRotate(90);
            matrix.postScale(-1, 1);
            break;
        case ExifInterface.ORIENTATION_TRANSVERSE:
            matrix.setRotate(-90);
            matrix.postScale(-1, 1);
            break;
        }

        // The final true turns on filtering, so pixels are interpolated when the matrix is
        // applied.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle(); // The original bitmap is no longer needed.
        return rotated;
    }

    /**
     * Reads the whole file into a byte array.
     * @param ctx Context
     * @return byte array with the file contents, or null if the file is too large.
     */
    public byte[] read(Context ctx) throws IOException {
        // Uses getFilesDir here and openFileInput below, and both refer to the app's private files
        // directory.
        File baseDir = ctx.getFilesDir();
        File file = new File(baseDir, filename);

        if (!file.exists()) {
            throw new FileNotFoundException(filename);
        }

        // Java arrays are indexed by int, so a file longer than Integer.MAX_VALUE cannot fit in
        // one array and null is returned instead.
        if (file.length() > Integer.MAX_VALUE) {
            return null;
        }
        Log.d(TAG, "Loading picture, length " + file.length());
        byte[] contents = new byte[(int) file.length()];
        InputStream is = ctx.openFileInput(filename);
        int totalRead = 0;
        int nRead = 0;
        // read may return fewer bytes than asked, so the loop keeps filling from totalRead. It
        // stops when read returns 0, meaning no room is left, or -1, meaning end of stream. A
        // 25,000-byte file might read 8,192 bytes, then 16,808, then 0. An empty file returns an
        // empty array at once.
        do {
            nRead = is.read(contents, totalRead, (int)(file.length() - totalRead));
            if (nRead > 0) totalRead += nRead;
        } while (nRead > 0);
        is.close();

        return contents;
    }

    /**
     * Always saves as lossless PNG, whatever format the bitmap came from. For PNG the quality
     * value 100 is ignored. A file at this name is deleted before the new one is opened.
     */
    void write(Context ctx, Bitmap bitmap) throws IOException {
        // Decoding data that is no image gives a null bitmap.
        if (bitmap == null) throw new IOException("No image to write to " + filename);
        File baseDir = ctx.getFilesDir();
        File file = new File(baseDir, filename);
        if (file.exists()) {
            file.delete();
        }

        Log.d(TAG, "Saving picture");
        OutputStream os = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
    }

    /**
     * Background thread that produces one scaled bitmap and reports it to a single responder. It
     * prefers the saved scaled file; otherwise it shrinks the large image and saves the result
     * under smallFilename for the next request. run ends by calling contentReceived or failure on
     * this worker thread, not on the main thread.
     */
    static class ScaledBitmapWorker extends Thread {
        private final Context ctx;
        private final String largeFilename;
        private final String smallFilename;
        private final int maxDimension;
        /**
         * May be null, in which case createScaledImage decodes the bitmap from largeFilename.
         */
        private Bitmap largeBitmap;
        private final UserContentReceiver responder;

        ScaledBitmapWorker(Context ctx, String largeFilename, Bitmap largeBitmap, String smallFilename, int maxDimension, UserContentReceiver responder) {
            this.ctx = ctx;
            this.largeFilename = largeFilename;
            this.largeBitmap = largeBitmap;
            this.smallFilename = smallFilename;
            this.responder = responder;
            this.maxDimension = maxDimension;
        }

        @Override
        public void run() {
            Bitmap scaledBitmap = null;
            File baseDir = ctx.getFilesDir();
            // An existing scaled file is used even if the large file has changed since.
            // deleteAvatar removes the scaled file together with the full one, so a newly written
            // full avatar gets rescaled.
            if (new File(baseDir, smallFilename).exists()) {
                Log.d(TAG, "Loading pre-scaled avatar.");
                scaledBitmap = loadSmallBitmap();
            } else {
                Log.d(TAG, "Creating new scaled avatar.");
                File f = new File(baseDir, largeFilename);
                // When neither file exists, scaledBitmap stays null and failure is reported.
                if (f.exists()) {
                    try {
                        scaledBitmap = createScaledImage();
                    } catch (IOException e) {
                        // If we can't generate a scaled image, we give up.
                    }
                }
            }

            if (scaledBitmap != null) {
                responder.contentReceived(scaledBitmap);
            } else {
                responder.failure();
            }
        }

        private Bitmap loadSmallBitmap() {
            Pic smallBitmapPic = new Pic(smallFilename);
            return smallBitmapPic.asBitmap(ctx);
        }

        /**
         * Fits the image inside a maxDimension square while keeping its aspect ratio, using
         * integer math. A 2000x1000 image with maxDimension 256 gives 256x128. A 600x900 image
         * gives height 256 and width 256*600/900 = 170, rounded down. A square image takes the
         * else branch and becomes 256x256. Images smaller than maxDimension are scaled up too.
         */
        private Bitmap createScaledImage() throws IOException {
            if (largeBitmap == null) {
                Pic largeBitmapPic = new Pic(largeFilename);
                largeBitmap = largeBitmapPic.asBitmap(ctx);
            }
            // If decoding failed because the file was missing or unreadable, null is returned and
            // run reports failure.
            if (largeBitmap != null) {
                int height = largeBitmap.getHeight();
                int width = largeBitmap.getWidth();

                int scaledHeight, scaledWidth;
                if (width > height) {
                    scaledWidth = maxDimension;
                    scaledHeight = maxDimension * height / width;
                } else {
                    scaledHeight = maxDimension;
                    scaledWidth = maxDimension * width / height;
                }

                Bitmap smallBitmap = Bitmap.createScaledBitmap(largeBitmap, scaledWidth, scaledHeight, true);
                Pic smallBitmapPic = new Pic(smallFilename);
                // The scaled copy is written before returning, so a later request finds it through
                // the smallFilename check in run. If writing throws IOException, run reports
                // failure even though the bitmap was made.
                smallBitmapPic.write(ctx, smallBitmap);
                return smallBitmap;
            }
            return null;
        }
    }

    /**
     * Keyed by large filename. An entry is added when a worker starts and removed once it reports.
     * Its list holds every receiver waiting on that worker. The same object also guards the
     * scaledPics lookup in displayScaledPicAsync.
     */
    private static final Map<String, List<UserContentReceiver>> bitmapLoadResponders = new HashMap<>();

    /**
     * Callback pair for image requests. Through getScaledImage it is called on the
     * ScaledBitmapWorker thread, so UI work must be posted, as displayScaledBitmap does.
     */
    public interface UserContentReceiver {
        void contentReceived(Bitmap bmp);
        void failure();
    }

    /*
     * Ensures that only one worker loads the image for a given filename at a time.
     */
    public static void getScaledImage(Context ctx, String largeFilename, Bitmap largeBitmap, String smallFilename, int maxDimension, UserContentReceiver receiver) {
        synchronized(bitmapLoadResponders) {
            // Registration here and the worker's final removal both take this lock. A new receiver
            // is therefore either added to the list the running worker will deliver to, or, once
            // the entry is gone, starts a fresh worker. A joining caller's largeBitmap,
            // smallFilename and maxDimension are ignored, and it gets whatever the running worker
            // produces.
            if (bitmapLoadResponders.containsKey(largeFilename)) {
                // Worker already dealing with this filename; just register for response.
                bitmapLoadResponders.get(largeFilename).add(receiver);
            } else {
                // Start new worker
                Log.d(TAG, "Worker not running -- starting worker");
                List<UserContentReceiver> receivers = new ArrayList<>();
                receivers.add(receiver);
                bitmapLoadResponders.put(largeFilename, receivers);
                // The worker gets a single internal receiver that fans the result out to the list.
                // The listed receivers run on the worker thread while this lock is held, so they
                // should return quickly and not wait on a thread that needs the lock.
                ScaledBitmapWorker worker = new ScaledBitmapWorker(ctx, largeFilename, largeBitmap, smallFilename, maxDimension, new UserContentReceiver() {
                    @Override
                    public void contentReceived(Bitmap bmp) {
                        // When we get our response, send it to all registered responders for this
                        // filename.
                        synchronized (bitmapLoadResponders) {
                            if (bitmapLoadResponders.containsKey(largeFilename)) {
                                List<UserContentReceiver> receivers = bitmapLoadResponders.get(largeFilename);
                                for (UserContentReceiver responder : receivers) {
                                    responder.contentReceived(bmp);
                                }
                            }
                            // The entry is removed after delivery, so the next request for this
                            // filename starts a new worker, which will then find the scaled file
                            // on disk.
                            bitmapLoadResponders.remove(largeFilename);
                        }
                    }

                    @Override
                    public void failure() {
                        // When we get our error, send it to all registered error responders for this
                        // filename.
                        synchronized (bitmapLoadResponders) {
                            if (bitmapLoadResponders.containsKey(largeFilename)) {
                                List<UserContentReceiver> receivers = bitmapLoadResponders.get(largeFilename);
                                for (UserContentReceiver responder : receivers) {
                                    responder.failure();
                                }
                            }
                            bitmapLoadResponders.remove(largeFilename);
                        }
                    }
                });
                // Marked as a daemon so that a pending load does not keep the process's JVM from
                // exiting.
                worker.setDaemon(true);
                worker.start();
            }
        }
    }

    /**
     * The bitmap is set through imageView.post because the receiver runs on the worker thread. On
     * failure the view keeps its current image.
     */
    public static void displayScaledBitmap(Context ctx, String largeFilename, Bitmap largeBitmap, String smallFilename, int maxDimension, final ImageView imageView) {
        getScaledImage(ctx, largeFilename, largeBitmap, smallFilename, maxDimension, new UserContentReceiver() {
            @Override
            public void contentReceived(final Bitmap bmp) {
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bmp);
                    }
                });
            }

            @Override
            public void failure() {

            }
        });
    }

    // Used for image pre-loading.
    private static Map<String, Bitmap> scaledPics = new HashMap<>();

    /**
     * Tries three sources from cheapest to dearest. First is the scaled file named by size and
     * hash, so hash abc with maxDim 128 gives scaled-128-abc and each size is cached separately.
     * Second is the full file usercontent-abc, scaled through a worker. Third is a download
     * through getUserContentForHash, which is saved as the full file and then scaled. In the first
     * branch the responder is called on the caller's thread before this returns.
     */
    public static void downloadAndShowScaledUserContentForHash(final Context ctx, final String hash, final BackendWorker backendWorker, final int maxDim, final UserContentReceiver responder) {
        final String fullLength = "usercontent-" + hash;
        final String scaled = "scaled-" + maxDim + "-" + hash;
        if (exists(ctx, scaled)) {
            Log.d(TAG, "Got scaled version of image");
            Pic scaledPic = new Pic(scaled);
            responder.contentReceived(scaledPic.asBitmap(ctx));
        } else if (exists(ctx, fullLength)) {
            Log.d(TAG, "Got full-size version of image");
            getScaledImage(ctx, fullLength, null, scaled, maxDim, responder);
        } else {
            Log.d(TAG, "Downloading image for hash " + hash);
            getUserContentForHash(ctx, hash, backendWorker, new UserContentReceiver() {
                @Override
                public void contentReceived(Bitmap bmp) {
                    // A failed save is only logged, and scaling still goes ahead from the
                    // in-memory bmp. bmp is passed as largeBitmap so the worker does not decode
                    // the file again. If bmp is null, write throws and the worker finds no full
                    // file, so it reports failure.
                    Pic pic = new Pic(fullLength);
                    try {
                        pic.write(ctx, bmp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "Got full-size image; producing scaled image");
                    Pic.getScaledImage(ctx, fullLength, bmp, scaled, maxDim, responder);
                }

                @Override
                public void failure() {
                    responder.failure();
                }
            });
        }
    }

    /**
     * Returns the bitmap from the local file usercontent.<hash> when it exists, calling the
     * receiver synchronously. Otherwise it fetches the bytes through worker.getUserContent,
     * decodes them and saves them. The bitmap is passed on even if saving failed, so bytes that do
     * not decode reach the receiver as contentReceived(null), not as failure.
     */
    public static void getUserContentForHash(final Context ctx, final String hash, final BackendWorker worker, final Pic.UserContentReceiver receiver) {
        String filename = "usercontent." + hash;
        final Pic pic = new Pic(filename);
        if (pic.exists(ctx)) {
            receiver.contentReceived(pic.asBitmap(ctx));
        } else {
            worker.getUserContent(hash, new BackendWorker.UserContentResponse() {
                @Override
                public void success(byte[] contentBlock) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(contentBlock, 0, contentBlock.length);
                    try {
                        pic.write(ctx, bmp);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // We just swallow this error
                    }

                    receiver.contentReceived(bmp);
                }

                @Override
                public void failure(String errorMessage, String errorCode) {
                    receiver.failure();
                }
            });
        }
    }

    /**
     * When scaledPics already holds the prefix, the image is set at once on the calling thread.
     * Otherwise the scaled image for the prefix is loaded in the background, cached in scaledPics,
     * and posted to destinationImageView through parentView. Later calls with the same prefix skip
     * the disk until deleteAvatar or moveIncomingAvatarToAvatar clears the cache.
     */
    public static void displayScaledPicAsync(Context ctx, final View parentView, final ImageView destinationImageView, final String prefix) {
        boolean needsLoad;
        synchronized (bitmapLoadResponders) {
            if (scaledPics.containsKey(prefix)) {
                Log.d(TAG, "Re-using pre-loaded scaled pic " + prefix);
                Bitmap bmp = scaledPics.get(prefix);
                destinationImageView.setImageBitmap(bmp);
                needsLoad = false;
            } else {
                needsLoad = true;
            }
        }
        if (needsLoad) {
            getScaledPic(ctx, new UserContentReceiver() {
                @Override
                public void contentReceived(final Bitmap bmp) {
                    scaledPics.put(prefix, bmp);
                    parentView.post(new Runnable() {
                        @Override
                        public void run() {

                            destinationImageView.setImageBitmap(bmp);
                        }
                    });
                }

                @Override
                public void failure() {

                }
            }, prefix);
        }
    }

    public static void getScaledPic(Context ctx, UserContentReceiver receiver) {
        getScaledPic(ctx, receiver, AVATAR_PREFIX);
    }

    public static void getScaledAvatarIncoming(Context ctx, UserContentReceiver receiver) {
        getScaledPic(ctx, receiver, AVATAR_INCOMING_PREFIX);
    }

    /**
     * For example, prefix avatar maps to the full file avatar and the scaled file avatar_scaled,
     * with the longest side limited to 256 pixels.
     */
    public static void getScaledPic(Context ctx, UserContentReceiver receiver, String prefix) {
        getScaledImage(ctx, getFullFilename(prefix), null, getScaledFilename(prefix), SCALED_AVATAR_MAX_DIMENSION, receiver);
    }

    public static String getFullFilename(String prefix) {
        return prefix; // The full-size image is stored under the bare prefix.
    }

    private static String getScaledFilename(String prefix) {
        return prefix + SCALED_EXT;
    }

    public static String getOrigFilename(String prefix) {
        return prefix + ORIG_EXT;
    }

    public static void deleteAvatar(Context ctx) {
        deleteAvatar(ctx, AVATAR_PREFIX);
    }

    public static void deleteIncomingAvatar(Context ctx) {
        deleteAvatar(ctx, AVATAR_INCOMING_PREFIX);
    }

    /**
     * Clears the whole scaledPics cache, not just the entry for this prefix, then deletes the
     * scaled, full and orig files. Files that do not exist are skipped.
     */
    public static void deleteAvatar(Context ctx, String prefix) {
        scaledPics.clear();
        File baseDir = ctx.getFilesDir();
        for (String fname : new String[]{getScaledFilename(prefix), getFullFilename(prefix), getOrigFilename(prefix)}) {
            File file = new File(baseDir, fname);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Sends the full avatar file, with the content type stored in prefs, to
     * backendWorker.uploadAvatar. It returns true once the upload has been started, not when it
     * succeeds. If either part is missing, responder.failure is called at once with code
     * local-upload-failure and false is returned.
     */
    public static boolean uploadAvatar(Context ctx, BackendWorker backendWorker, BackendWorker.BooleanResponse responder)
    {
        VivoPrefs prefs = VivoPrefs.get(ctx);
        String contentType = prefs.getAvatarContentType();

        byte[] avatarData = null;
        try {
            // A missing file throws FileNotFoundException, which is caught here and leaves
            // avatarData null.
            avatarData = new Pic(Pic.getFullFilename(Pic.AVATAR_PREFIX)).read(ctx);
        } catch (IOException e) {
            e.printStackTrace();
            Log.w(TAG, "uploadAvatar: couldn't get stored pic");
        }
        if (contentType == null || avatarData == null) {
            Log.e(TAG, "Couldn't get contentType and/or avatar data. Content type " + contentType + " avatarData " + avatarData);
            responder.failure("Couldn't get contentType and/or avatar data", "local-upload-failure");
            return false;
        }

        Log.d(TAG, "Uploading avatar: " + avatarData.length + " bytes as " + contentType);
        backendWorker.uploadAvatar(contentType, avatarData, responder);
        return true;
    }

    public interface AvatarDownloadResponder {
        void avatarChanged();
        void avatarDidNotChange();
    }

    /**
     * Compares the image hash in the stored user details with the hash of the last saved avatar.
     * With no profile hash and no cached hash, nothing changes. With no profile hash but a cached
     * hash, the local files are deleted. With matching hashes and the full file present, nothing
     * changes. Any other case deletes the local avatar and downloads the image for profileHash.
     */
    public static void downloadAvatarIfRequired(AppEventsDelegate appEventsDelegate, final AvatarDownloadResponder responder) {
        final VivoPrefs prefs = appEventsDelegate.getPrefs();
        final String cachedAvatarHash = prefs.getCachedAvatarHash();
        final String profileHash = UserDetailsUtils.getImageHash(prefs.getUserDetails());
        final Context ctx = appEventsDelegate.getContext();

        if (profileHash == null) {
            if (cachedAvatarHash == null) {
                responder.avatarDidNotChange();
            } else {
                Pic.deleteAvatar(ctx);
                responder.avatarChanged();
            }
        } else {
            if (cachedAvatarHash != null && cachedAvatarHash.equals(profileHash) &&
                    Pic.fullAvatarExists(ctx)) {
                responder.avatarDidNotChange();
            } else {
                // Avatar file either never was downloaded (we wouldn't have a cached hash in this case)
                // or has changed. Either way, re-download.
                Pic.deleteAvatar(ctx, Pic.AVATAR_PREFIX);

                Log.d(TAG, "Downloading new avatar");
                BackendWorker backendWorker = appEventsDelegate.getBackendWorker();
                backendWorker.getUserContent(profileHash, new BackendWorker.UserContentResponse() {
                    @Override
                    public void success(byte[] contentBlock) {
                        // A response that does not decode gives a null bitmap, so write throws and
                        // the hash is not stored. Because the cached hash is set only after the
                        // file is written, a failed write leaves the next call to try the download
                        // again.
                        Bitmap avatar = BitmapFactory.decodeByteArray(contentBlock, 0, contentBlock.length);
                        Pic avatarPic = new Pic(Pic.getFullFilename(Pic.AVATAR_PREFIX));
                        try {
                            avatarPic.write(ctx, avatar);
                            prefs.setCachedAvatarHash(profileHash);
                            responder.avatarChanged();
                        } catch (IOException e) {
                            e.printStackTrace();
                            responder.avatarDidNotChange();
                        }
                        Log.d(TAG, "New avatar downloaded");
                    }

                    @Override
                    public void failure(String errorMessage, String errorCode) {
                        Log.d(TAG, "Failed to download avatar.");
                        responder.avatarDidNotChange();
                    }
                });
            }
        }
    }

    public static boolean fullAvatarExists(Context ctx) {
        return fullAvatarExists(ctx, AVATAR_PREFIX);
    }

    /**
     * Only the full-size file is checked; the scaled and orig files play no part.
     */
    public static boolean fullAvatarExists(Context ctx, String prefix) {
        File f = new File(ctx.getFilesDir(), getFullFilename(prefix));
        return f.exists();
    }

    public static boolean incomingAvatarExists(Context ctx) {
        return fullAvatarExists(ctx, AVATAR_INCOMING_PREFIX);
    }

    /**
     * Replaces the current avatar with the incoming one in this order: copy the content type in
     * prefs, delete the current avatar files, copy the incoming orig and full files to the avatar
     * names, then delete the incoming files. The scaled file is not copied, so the next
     * getScaledPic rebuilds it from the new full file. Without an incoming full file, only the
     * cache is cleared.
     */
    public static void moveIncomingAvatarToAvatar(Context ctx) throws IOException {
        VivoPrefs prefs = VivoPrefs.get(ctx);
        scaledPics.clear();

        if (Pic.incomingAvatarExists(ctx)) {
            Log.d(TAG, "Moving incoming avatar to avatar");
            prefs.setAvatarContentType(prefs.getAvatarContentTypeIncoming());
            deleteAvatar(ctx);

            // copyPrivateFile skips a missing source, so an incoming avatar that has no orig file
            // still moves.
            copyPrivateFile(ctx, getOrigFilename(Pic.AVATAR_INCOMING_PREFIX), getOrigFilename(Pic.AVATAR_PREFIX));
            copyPrivateFile(ctx, getFullFilename(Pic.AVATAR_INCOMING_PREFIX), getFullFilename(Pic.AVATAR_PREFIX));
            deleteIncomingAvatar(ctx);
        } else {
            Log.d(TAG, "moveIncomingAvatarToAvatar: no incoming avatar");
        }
    }

    /**
     * Streams src to dst in 10 KiB chunks, and try-with-resources closes both streams even when a
     * read or write throws. A missing source returns with dst untouched. An existing dst is
     * replaced, because MODE_PRIVATE opens the file without appending.
     */
    private static void copyPrivateFile(Context ctx, String src, String dst) throws IOException {
        File srcFile = new File(ctx.getFilesDir(), src);

        if (!srcFile.exists()) return;

        int bytesRead;
        byte[] buffer = new byte[10*1024];

        try(InputStream is = ctx.openFileInput(src); OutputStream os = ctx.openFileOutput(dst, Context.MODE_PRIVATE)) {
            while ((bytesRead = is.read(buffer)) > 0) {
                os.write(buffer, 0, bytesRead);
            }
        }
    }
}
