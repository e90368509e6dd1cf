package uk.co.braleria.images.gui;

import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.jai.PlanarImage;

/**
 * image cache with a fixed number of slots.<br>
 * when the cache is full, the entry with the lowest priority
 * (the oldest one among equal priorities) makes room for a new one.
 */
public class ImageCache {
    public static final Logger log = Logger.getLogger(ImageCache.class.getName());
    
    /** used for caching images*/
    private Map<File, CacheRecord> store = new HashMap<File, CacheRecord>();
    
    /**
     * Shared counter that gives every CacheRecord a rising insertion number, so a lower index
     * always means an older record.
     */
    private int index = 0;
    
    private int maxSize;

    /** creates an image cache of size n<br>*/
    public ImageCache(int cacheSize) {
        this.maxSize = cacheSize;
    }

    /**
     * Leaves maxSize at 0, so put never adds a new key to this cache.
     */
    public ImageCache() {
    }
    
    /** set all image priorities to the given value*/
    public void setAllPriorities(int priority) {
        Iterator<CacheRecord> iterator = store.values().iterator();
        while (iterator.hasNext()) {
            CacheRecord cacheRecord = iterator.next();
            cacheRecord.setPriority(priority);
        }
    }

    /**
     * One slot entry: the file key, its image, the priority it competes with, and an insertion
     * number that breaks ties between equal priorities.
     */
    private class CacheRecord {
        private File key;
        private PlanarImage pi;
        private int index;
        private int priority;
        public CacheRecord (File key, PlanarImage pi, int priority) {
            this.key = key;
            this.pi = pi;
            this.priority = priority;
            this.index = ImageCache.this.index++;
        }
        public void setPriority(int priority) {
            this.priority = priority;
        }
        public int getPriority() {
            return priority;
        }
        public int getIndex() {
            return index;
        }
        public File getKey() {
            return key;
        }
        public PlanarImage getImage() {
            return pi;
        }
        @Override
        public String toString() {
            return "file=" + key + " pri=" + priority + " index=" + index;
        }
    }
    
    public boolean isCached(File file) {
        return store.containsKey(file);
    }

    /** return nr of elements in cache*/
    public int getMaxSize() {
        return store.size();
    }
    
    /** put with default priority P5*/
    public void put(PlanarImage pi, File file) {
        put(pi, file, 5);
    }

    /** store an image in cache<br>
     * there is a fixed number of slots. If there is a free slot then<br>
     * the image is placed there.<br>
     * If no free slot is available then an image with a <b>lower or equal</b>
     * priority is replaced instead.<br>
     * If no such image exists then the image will not be placed into the cache.
     **/
    public void put(PlanarImage pi, File file, int priority) {
        // The record is built before any check, so even a rejected put uses up an index number.
        CacheRecord cr = new CacheRecord(file, pi, priority);
        // Replacing an existing key, or filling a free slot, skips eviction, and the replaced
        // entry takes the new record's index.
        if (!store.containsKey(file) && store.size() >= maxSize) {
            LinkedList<CacheRecord> records = new LinkedList<CacheRecord>(store.values());
            Collections.sort(records, new Comparator<CacheRecord>() {
                public int compare(CacheRecord o1, CacheRecord o2) {
                    // Lowest priority sorts first, and among equal priorities the lowest index
                    // (the oldest) comes first, so the head of the list is the eviction candidate.
                    int difference = o1.getPriority() - o2.getPriority();
                    if (difference == 0) {
                        difference = o1.getIndex() - o2.getIndex();
                    }
                    return difference;
                }
                
            });
            if (records.size() != store.size()) {
                log.warning("sorting truncated list! list=" + records);
            }
            if (log.isLoggable(Level.FINER)) {
                log.finer("cachelist=" + records);
            }

            CacheRecord cacheRecord = records.peekFirst();

            // Ties evict too: a new P5 image displaces the oldest P5 entry, but never a P6 one. An
            // empty store (maxSize 0) yields null here, so nothing new is stored.
            if (cacheRecord != null && cacheRecord.getPriority() <= cr.getPriority()) {
                records.removeFirst();
                log.finer("clearing space by removing cacheRecord=" + cacheRecord);
                File key = cacheRecord.getKey();
                store.remove(key);
            }
            else {
                log.fine("ignoring record=" + cr + " as the cache has no slots or all entries in cache have higher priority");
                // so we ignore it
                return;
            }
        }
        store.put(file, cr);
        log.fine("encached record=" + cr + " objects=" + getMaxSize());
    }
    
    public PlanarImage get(File file) {
        CacheRecord cr = store.get(file);
        return cr == null ? null : cr.getImage();
    }
    
    /** clear the cache</br>
     * cache is empty, afterwards*/
    public void clear() {
        log.fine("clear store");
        store.clear();
    }

    private long calculateBytes(PlanarImage pi) {
        SampleModel sampleModel = pi.getSampleModel();
        int bytesPerPixelPerBand = 0;
        switch (sampleModel.getDataType()) {
        case DataBuffer.TYPE_BYTE:
        case DataBuffer.TYPE_USHORT:
        case DataBuffer.TYPE_SHORT:
        case DataBuffer.TYPE_INT:
            bytesPerPixelPerBand = 4;
            break;
        default:
            bytesPerPixelPerBand = 8;
            break;
        }
        // For example, a 3-band byte image of 800x600 counts as 4 * 3 * 800 * 600 = 5,760,000
        // bytes, because every integer type is counted as 4 bytes per band.
        return bytesPerPixelPerBand * sampleModel.getNumBands() * pi.getWidth() * pi.getHeight();
    }
}
