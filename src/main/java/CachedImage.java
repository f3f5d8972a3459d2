import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Downloads, stores and scales icon images for channels.
//
public final class CachedImage implements QueryListener, BinarySerializable {

    // Tiny icon cache.
    private static final int CH_IMAGE_CACHE_SIZE = 9;

    /**
     * Ring buffer: putCached writes at cacheIndex and wraps after slot 8, so the tenth image
     * overwrites the first.
     */
    private static Image[] cachedImages = new Image[CH_IMAGE_CACHE_SIZE];
    private static String[] cachedKeys = new String[CH_IMAGE_CACHE_SIZE];
    /**
     * Next slot to overwrite, always in 0..8.
     */
    private static int cacheIndex = 0;

    // Icons whose download is in progress
    private static Vector pendingList = null;
    // Icons that failed to load, keyed by icon reference and identifier
    private static Hashtable registry = null;

    private byte[] data = null;
    private String resourceKey = null;
    private String baseName = null;
    private CallbackListener callback;

    // Records an icon as failed and drops it from the pending list.
    private static void markFailed(final String iconRef, final String identifier) {
        if (registry == null) {
            registry = new Hashtable(5);
        }
        // The key is iconRef followed by identifier. The value is only a marker, since getOrLoad
        // tests for the key.
        registry.put(iconRef + identifier, new Object());
        if (pendingList != null) {
            for (int i = 0; i < pendingList.size(); i++) {
                CachedImage img = (CachedImage) pendingList.elementAt(i);
                // Matches on iconRef alone and removes only the first match.
                if (img.resourceKey.equals(iconRef)) {
                    pendingList.removeElementAt(i);
                    break;
                }
            }
            // An emptied list is reset to null, so null means nothing is pending.
            if (pendingList.size() == 0) {
                pendingList = null;
            }
        }
    }

    // Empties the in-memory image cache.
    public static void clearCache() {
        // Fresh arrays rather than nulled slots; the failure registry and pending list are left as
        // they are.
        cachedImages = new Image[CH_IMAGE_CACHE_SIZE];
        cachedKeys = new String[CH_IMAGE_CACHE_SIZE];
        cacheIndex = 0;
    }

    private static Image findCached(final String id) {
        int i = 0;
        while (i < CH_IMAGE_CACHE_SIZE) {
            // Linear scan. id.equals(null) is false, so empty slots never match; if a key was
            // stored twice, the first slot found wins.
            if (id.equals(cachedKeys[i])) {
                return cachedImages[i];
            }
            i++;
        }
        return null;
    }

    private static void putCached(final Image img, final String id) {
        // Null images are not cached and do not advance the slot.
        if (img == null) {
            return;
        }
        cachedImages[cacheIndex] = img;
        cachedKeys[cacheIndex] = id;
        cacheIndex++;
        if (cacheIndex >= CH_IMAGE_CACHE_SIZE) {
            cacheIndex = 0;
        }
    }

    // Returns the stored icon, or the pending download for it.
    // Returns null if loading this icon failed before.
    public static CachedImage getOrLoad(final String identifier, final String iconRef, final String baseUrl,
            final CallbackListener callback) {
        // Lookup order: stored copy, then pending download, then known failure, then a new
        // download.
        final CachedImage cached = tryCached(identifier, iconRef);
        if (cached != null) {
            return cached;
        }
        // if a download for this icon is already in flight,
        // just update the callback and return the pending entry.
        if (pendingList != null) {
            for (int i = 0; i < pendingList.size(); i++) {
                final CachedImage existing = (CachedImage) pendingList.elementAt(i);
                // A pending download is matched by iconRef alone and its callback is replaced; the
                // previous callback is not called.
                if (existing.resourceKey.equals(iconRef)) {
                    existing.callback = callback;
                    return existing;
                }
            }
        }
        // if this resource already failed, don't re-request it.
        if (registry != null && registry.get(iconRef + identifier) != null) {
            return null;
        }
        // The entry joins the pending list even when no download is enqueued, so later calls
        // return it until it loads or fails.
        final CachedImage entry = new CachedImage(identifier, iconRef, callback);
        final ProxyConfig request = new ProxyConfig(baseUrl, entry);
        // the download is only started when setting 59 is "true"
        if (Settings.getString((short) 59).equals("true")) {
            RequestDispatcher.getInstance().enqueue(request);
        }
        if (pendingList == null) {
            pendingList = new Vector(3);
        }
        pendingList.addElement(entry);
        return entry;
    }

    // Creates an icon for the channel from image bytes already in
    // memory and stores it.
    public static CachedImage fromBundle(final Channel storedBundle,
                                            final byte[] imageData) {
        // This entry has no callback, so storing the data notifies no one.
        CachedImage item = new CachedImage(
            storedBundle.getKey(), storedBundle.iconId);
        item.onLoaded(imageData);
        return item;
    }

    // Creates an icon for the channel that reports back to the
    // channel once its data is stored.
    public static CachedImage fromEntry(final Channel channel) {
        // The channel is the callback and gets onResult once the data is stored.
        return new CachedImage(
            channel.getKey(), channel.iconId, channel);
    }

    // Builds the storage key from the identifier and the icon reference.
    private static String buildCacheKey(final String identifier, final String iconRef) {
        // Example: identifier hash 123 and iconRef hash -45 give "ICO123n-45". The left operand is
        // a String, so 'n' is appended as a character.
        return "ICO" + identifier.hashCode() + 'n' + iconRef.hashCode();
    }

    // Loads a stored icon. Returns null if no icon is stored.
    private static CachedImage tryCached(final String identifier, final String iconRef) {
        // A null or empty iconRef returns null without touching the store.
        if (iconRef == null || "".equals(iconRef)) {
            return null;
        }
        final String cacheKey = buildCacheKey(identifier, iconRef);
        // readObject fills this entry through readFrom; the identifier is set here because it is
        // not stored.
        final CachedImage entry = new CachedImage(identifier, iconRef);
        if (!StoreManager.getInstance().readObject(cacheKey, entry)) {
            return null;
        }
        return entry;
    }

    // Constructors: without a callback, or with the callback that
    // is notified once the data is stored.
    private CachedImage(final String identifier, final String iconRef) {
        baseName = identifier;
        resourceKey = iconRef;
    }

    private CachedImage(final String identifier, final String iconRef, final CallbackListener callback) {
        baseName = identifier;
        resourceKey = iconRef;
        this.callback = callback;
    }

    // Writes the image data to the store; marks the icon failed if
    // that does not succeed.
    private boolean tryStore() {
        try {
            // No data means nothing is written and the icon is not marked failed.
            if (data == null) {
                return false;
            }
            final String cacheKey = buildCacheKey(baseName, resourceKey);
            if (!StoreManager.getInstance().writeObject(cacheKey, this)) {
                markFailed(resourceKey, baseName);
                return false;
            }
            return true;
        } catch (final OutOfMemoryError e) {
            // Services are shut down to free memory before the icon is marked failed.
            MoshUtil.freeMemory();

            markFailed(resourceKey, baseName);
            return false;
        }
    }

    // Takes the given data (if any), stores it, notifies the callback
    // and removes this icon from the pending list.
    public final void onLoaded(final byte[] bytes) {
        try {
            // A null argument keeps data already set, which onData relies on.
            if (bytes != null) {
                data = bytes;
            }
            // if storage fails, then CachedImage work fails
            if (tryStore() && callback != null) {
                callback.onResult(this);
            }
            // Cleared even when storing failed, so the callback is called at most once.
            callback = null;
            // Remove from pending vector.
            if (pendingList != null) {
                pendingList.removeElement(this);
                if (pendingList.size() == 0) {
                    pendingList = null;
                }
            }
        } catch (final Exception e) {
            // Brand as failed.
            markFailed(resourceKey, baseName);
        }
    }

    // CachedImage-specific: no state change notifications.
    public final void onStateChange(final Object source, final short code) {
    }

    // CachedImage-specific: icon downloads have no transfer progress tracking.
    public final boolean isLive() {
        return false;
    }

    // CachedImage-specific: icon downloads have no transfer progress tracking.
    public final void updateProgress(final long current, final long total) {
    }

    // Receives the downloaded data and stores it.
    public final void onDataReceived(final Object source, final byte[] bytes) {
        // Data is set first and onLoaded gets null, so this data is kept.
        data = bytes;
        this.onLoaded((byte[]) null);
    }

    // Download failed: the icon is marked failed, so later requests
    // for it return null at once in getOrLoad.
    public final boolean onError(final Object source, final ActionException2 error) {
        // error -24 is shown to the user
        if (error.errorCode == -24) {
            ScreenManager.getInstance().show(Dialog.createError(error));
        }
        // Every failure, -24 included, is recorded. Later getOrLoad calls for this icon and
        // identifier return null without retrying.
        markFailed(resourceKey, baseName);
        return false;
    }

    // CachedImage-specific: no connection options events.
    public final void addEvent(final ConnectionOptions event) {
    }

    // CachedImage-specific: BinarySerializable — writes resource key and
    // image data (4-byte length prefix for the data array).
    public final void writeTo(final DataOutputStream out) throws IOException {
        // Layout: UTF resourceKey, int length, then the bytes. A length of 0 stands for no data,
        // and readFrom reads in the same order.
        out.writeUTF(resourceKey);
        if (data == null) {
            out.writeInt(0);
        } else {
            out.writeInt(data.length);
            out.write(data);
        }
    }

    // CachedImage-specific: BinarySerializable — reads resource key and
    // raw image data from the stream.
    public final void readFrom(final DataInputStream in) throws IOException {
        // Must mirror writeTo. A length of 0 leaves data as it was, which is null for a new entry.
        resourceKey = in.readUTF();
        final int length = in.readInt();
        if (length > 0) {
            data = new byte[length];
            in.readFully(data);
        }
    }

    // Gets a cached icon scaled to specific dimensions.
    public static Image getScaled(final String identifier, final String iconRef, final int width, final int height) {
        // check image-cache first
        final Image scaled = findCached(width + "x" + height + iconRef + identifier.hashCode());
        // The memory key joins size, iconRef and identifier hash, as in "32x32" + iconRef + hash,
        // so each size is cached separately.
        if (scaled != null) {
            return scaled;
        }
        // else read from storage
        final CachedImage cached = tryCached(identifier, iconRef);
        // A stored icon is decoded and scaled only on a memory miss; a failed decode caches
        // nothing and returns null.
        if (cached != null) {
            // create new image
            final Image newImg = cached.createScaled(width, height);
            // cache image
            putCached(newImg, width + "x" + height + iconRef + identifier.hashCode());
            return newImg;
        } else {
            return null;
        }
    }

    // Decodes the stored data and scales it to fit the given bounds.
    private Image createScaled(final int width, final int height) {
        // Undecodable data or low memory yields null instead of an exception.
        try {
            Image img = null;
            if (data != null) {
                final Image temp = Image.createImage(data, 0, data.length);
                img = scaleTo(temp, width, height);
            }
            return img;
        } catch (final IllegalArgumentException e) {
            return null;
        } catch (final OutOfMemoryError e) {
            return null;
        }
    }

    // Scales the image down to fit the bounds, keeping its aspect
    // ratio; a bound of 0 means no limit.
    public static Image scaleTo(final Image img, final int maxWidth, final int maxHeight) {
        if (img == null) {
            return null;
        }

        int height = img.getHeight();
        int width  = img.getWidth();
        boolean change = false;

        if (width > maxWidth && maxWidth != 0) {
            height *= maxWidth;
            height /= width;
            // The short side keeps at least one pixel, e.g. a 200x1 icon fitted to 50 wide.
            if (height == 0) {
                height = 1;
            }
            width   = maxWidth;
            change  = true;
        }

        if (height > maxHeight && maxHeight != 0) {
            width *= maxHeight;
            width /= height;
            if (width == 0) {
                width = 1;
            }
            height  = maxHeight;
            change  = true;
        }

        if (change) {
            return resampleTo(img, width, height);
        } else {
            return img;
        }
    }

    // Resamples the image to the given size (nearest neighbour).
    public static Image resampleTo(final Image img, final int width, final int height) {
        if (img == null) {
            return null;
        }

        try {
            final int[] dst = new int[width * height];
            final int[] src = new int[img.getWidth() * img.getHeight()];

            int x    = 0;
            int y    = 0;
            int sx   = 0;
            int sy   = 0;
            int xRes = img.getWidth();
            int yRes = img.getHeight();
            // 16.16 fixed-point step. Example: 100 source pixels to 50 gives (100 << 16) / 50 =
            // 131072, a step of 2.0. Sources of 32768 pixels or more overflow the shift.
            int xInc = (xRes << 16) / width;
            int yInc = (yRes << 16) / height;
            // Starting half a step in samples pixel centres: with a step of 2.0, the columns read
            // are 1, 3, 5 and so on.
            sy = yInc / 2;

            // Reads the whole source at once; src holds width*height ints, so large images can end
            // in the OutOfMemoryError catch.
            img.getRGB(src, 0, xRes, 0, 0, xRes, yRes);

            for (y = 0; y < height; y++) {
                sx = xInc / 2;

                for (x = 0; x < width; x++) {
                    // sx >> 16 drops the fraction, giving nearest-neighbour sampling.
                    dst[x + y * width] = src[(sx >> 16) + (sy >> 16) * xRes];
                    sx += xInc;
                }

                sy += yInc;
            }

            // true keeps the alpha channel.
            return Image.createRGBImage(dst, width, height, true);
        } catch (final OutOfMemoryError e) {
            return null;
        }
    }

    // Crops the image to its non-transparent area; null if it is
    // fully transparent.
    public static Image trimTransparent(final Image img) {
        if (img == null) {
            return null;
        }

        int x      = 0;
        int y      = 0;
        int startX = 0;
        int startY = 0;
        int endX   = 0;
        int endY   = 0;
        int wid    = 0;
        int hei    = 0;
        boolean fromTop = true;
        boolean hasPixel = false;

        try {
            wid = img.getWidth();
            hei = img.getHeight();

            final int[] src = new int[wid * hei];
            // From here on, wid and hei hold the last index, not the size.
            wid--;
            hei--;

            img.getRGB(src, 0, wid + 1, 0, 0, wid + 1, hei + 1);
            // Starts past the last column so that any opaque pixel lowers it; endX starts at 0.
            startX = wid + 1;

            for (y = 0; y <= hei; y++) {
                // hasPixel stays true for a row with no opaque pixel and turns false once one is
                // found.
                hasPixel = true;

                for (x = 0; x <= wid; x++) {
                    // Any non-zero alpha counts as content.
                    if ((src[x + y * (wid + 1)] & 0xFF000000) != 0) {
                        hasPixel = false;

                        if (x < startX) {
                            startX = x;
                        }
                        if (x > endX) {
                            endX = x;
                        }
                    }
                }

                if (!hasPixel) {
                    if (fromTop) {
                        startY = y;
                        fromTop = false;
                    }
                    endY = y;
                }
            }

            // Fully transparent example: width 10 leaves startX 10 and endX 0, so wid is -9 and
            // null is returned.
            wid = endX - startX + 1;
            hei = endY - startY + 1;
            if (wid <= 0 || hei <= 0) {
                return null;
            } else {
                // Transform 0 copies the region unchanged.
                return Image.createImage(img, startX, startY, wid, hei, 0);
            }
        } catch (final OutOfMemoryError e) {
            // not enough memory for the pixel array
            return null;
        }
    }

}
