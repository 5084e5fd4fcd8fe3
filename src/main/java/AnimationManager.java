/*
 * Loads sprite frames and animations from packed resource streams and draws them. init reads an
 * offset table from resource 11 and opens the caches, so it must run before getFrame, which reads
 * that table. getFrame loads frame records, which are int arrays tagged 1 (image), 2 (rectangle),
 * 3 (group) or 5 (fill); the readers cache the images they reference as they go, and group readers
 * load their child frames through getFrame. loadAnimation builds an AnimationPlayer from
 * timestamps and group layers and caches the layer array per animation ID. draw renders a record
 * by its tag, recursing into groups; processAction drops the images and cached frames of a record.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class AnimationManager 
{
	private GameCore engine;
	/**
	 * Maps frame IDs to their int records.
	 */
	KeyValueStore frameCache;
	/**
	 * Maps image IDs to loaded Image objects.
	 */
	KeyValueStore imageCache;
	/**
	 * Holds 4-int box arrays {width, height, fill colour, border colour}; a group child stores its
	 * index into this list.
	 */
	ObjectList transformCache;
	/**
	 * Maps animation IDs to Layer arrays; players loaded with the same ID share one array.
	 */
	KeyValueStore animationCache;
	/**
	 * Byte offsets into resource 10, indexed by frame ID; IDs at or past its length are loaded
	 * from their own stream.
	 */
	int[] offsets;
	
	public AnimationManager(GameCore corePointer) {
		super();
		this.engine = corePointer;
	}
	
	public final void init() 
	{
		offsets = null;
		try 
		{
			InputStream is = engine.getResourceLoader().getResourceStreamById(11);
			DataInputStream dis = new DataInputStream(is);
			int offsetsLength = dis.readInt();
			offsets = new int[offsetsLength];
			for (int i = 0; i < offsetsLength; i++) {
				offsets[i] = dis.readInt();
			}
			dis.close();
			is.close();
		}
		catch (Exception e) 
		{
			// On a read failure the error is printed and the caches are still created below.
			GameCore.printError(e);
		}
		frameCache = new KeyValueStore();
		frameCache.open();
		imageCache = new KeyValueStore();
		imageCache.open();
		transformCache = new ObjectList((byte) 0);
		transformCache.releaseItems();
		animationCache = new KeyValueStore();
		animationCache.open();
	}
	
	/**
	 * Loads image and adds to imagecache, NEVER call this method from outside, since the cache is maintained automatically
	 * @param imageID - image id
	 */
    private final void cacheImage(int imageID)
    {
    	// Image IDs are expected from 1000 up, because both branches index the name table with
    	// imageID - 1000; a smaller ID throws here and the calling reader catches and prints it.
    	if (imageCache.containsKey(imageID)) {
    		// debug text only; the file name lookup still runs
    		String message = "Image with ID: " + imageID + " already in cache... filename=" + ImageFileNames.fileNames[imageID - 1000];
    	}
    	else
    	{
    		String message = "Loading and caching image with ID: " + imageID + " --> " + ImageFileNames.fileNames[imageID - 1000];
			Image img = engine.getResourceLoader().getImage(imageID);
			imageCache.put(imageID, img);
    	}
    }

    /**
     * Loads an animation by its ID
     * @param animationID - ID of animation
     * @return - handle to loaded and created animation
     */
    public final AnimationPlayer loadAnimation(int animationID)
    {
    	AnimationPlayer player = null;
    	try {
    		
    		// The resource is named by the decimal ID; any failure is printed and null is
    		// returned.
    		InputStream is = engine.getResourceLoader().getResourceStream(animationID + "");
    		DataInputStream dis = new DataInputStream(is);
    		player = readAnimation(dis, animationID);

    		dis.close();
    		is.close();
    		
    	} catch (Exception e) {
			GameCore.printError(e);
		}
    	return player;
    }

    private final AnimationPlayer readAnimation(DataInputStream dis, int animationID)
    {
    	AnimationPlayer animation = new AnimationPlayer(this);
    	animation.handle = animationID;
    	animation.layers = null;
    	animation.frames = null;
    	animation.position = 0;
    	animation.frameIndex = 0;
    	animation.step = 0;
    	animation.offsetX = 0;
    	animation.offsetY = 0;
    	animation.nextAnimation = -1;
    	animation.repeatCount = 0;
    	animation.accumulator = 0;
    	animation.loopTarget = 0;
    	animation.playing = false;
    	animation.flipped = false;
    	       	
    	try
    	{
	    	// Timestamps are flattened as triples, so 2 timestamps give a 6-int frames array.
	    	int numTimestamps = dis.readInt();
	    	int[] timestamps = new int[numTimestamps * 3];
	    	animation.frames = timestamps;
	    	for (int i = 0; i < numTimestamps; i++)
	    	{
	    		timestamps[0 + (3 * i)] = dis.readInt();
	    		timestamps[1 + (3 * i)] = dis.readInt();
	    		timestamps[2 + (3 * i)] = dis.readInt();
	    	}
	    	
	    	Layer[] layers = null;
	    	// Cached layers are reused, but their child frames below 5000 are fetched again
	    	// through getFrame so that frames evicted by processAction are reloaded; the two
	    	// comparisons together admit only values below 5000.
	    	if (animationCache.containsKey(animationID)) {
	    		layers = (Layer[]) animationCache.get(animationID);
	    		animation.layers = layers;
		    	for (int i = 0; i < layers.length; i++) {
		    		Layer l = layers[i];
		    		// do this to cache images IDs needed
		    		for (int j = 0; j < l.sourcePoints[1]; j++)
		    		{
		    			int value = l.sourcePoints[2 + (j << 2)];
		    			if (value < 6000 && value < 5000)
		    			{
		    				l.engine.getFrame(value);
		    			}
		    		}
		    	}
		    	return animation;
	    	} else {
		    	int numLayers = dis.readInt();
		    	layers = new Layer[numLayers];
		    	animation.layers = layers;
		    	// The array is cached before it is filled, so the cached entry sees the layers set
		    	// below.
		    	animationCache.put(animationID, layers);
		    	for (int i = 0; i < numLayers; i++)
		    	{
		    		int y = dis.readInt();
		    		int z = dis.readInt();
		    		int type = dis.readInt();
		    		
		    		// Only type 3 layers are built; other types leave a null slot.
		    		if (type == 3) {
		    			int[] frame = readGroupEntry(dis);
		    			layers[i] = new Layer(this);
		    			layers[i].startX = y;
		    			layers[i].length = z;
		    			layers[i].curveMode = 0;
		    			layers[i].sourcePoints = frame;
		    			layers[i].drawPoints = frame;
		    			layers[i].coefficients = null;
		    		}
		    	}
		    	// Trailing records, read until the stream is empty, link a layer to a following
		    	// layer for interpolation.
		    	while (dis.available() > 0) {
		    		int layer1Index = dis.readInt();
		    		int layer2Index = dis.readInt();
		    		int interpolationType = dis.readInt();
		    		Layer layer1 = layers[layer1Index];
		    		Layer layer2 = layers[layer2Index];
		    		if (layer2 != null)
		    		{
		    			layer1.drawPoints = null;
		    			// drawPoints gets its own copy so that changing it leaves sourcePoints,
		    			// which other layers may read, untouched.
		    			layer1.drawPoints = new int[layer1.sourcePoints.length];
		    			GameCore.copyInts(layer1.sourcePoints, layer1.drawPoints);
		    			layer1.curveMode = interpolationType;
		    			layer1.coefficients = computeDeltas(layer1.drawPoints, layer2.sourcePoints);
		    		}
		    	}
	    	}
    	} catch (Exception e) {
			GameCore.printError(e);
		}
    	return animation;
    }
    
    /**
     * Wrapper method that returns frame from cache OR loads/caches if not yet cached and then returns it
     * @param frameID - frame id
     * @return - returns loaded frame
     */
    public final int[] getFrame(int frameID)
    {
    	int[] frame = null;
    	if (frameCache.containsKey(frameID)) {
    		frame = (int[]) frameCache.get(frameID);
    	} else {
    		// Whatever loadOutfit returns, null included, is stored, so the stream is read only
    		// once per ID.
    		frame = loadOutfit(frameID);
    		frameCache.put(frameID, frame);
    	}
    	return frame;
    }
    
    public final void processAction(int[] action, int recursionCount)
    {
    	// Frees what a record references: images for tags 1, 2 and 5, and cached child frames for
    	// groups.
    	if (action == null) return;
    	if (action[0] == 1) // IMAGE
    	{
    		imageCache.removeByKey(action[1]);
    		engine.getResourceLoader().evictImage(action[1]);
    	}
    	else if (action[0] == 2) // RECTANGLE
    	{
    		imageCache.removeByKey(action[1]);
    		engine.getResourceLoader().evictImage(action[1]);
    	}
    	else if (action[0] == 3) // GROUP
    	{
    		// Each cached child is processed recursively before its cache entries are removed, so
    		// nested groups release their images too.
    		for (int i = 0; i < action[1]; i++) {
    			if (frameCache.containsKey(action[2 + (i << 2)])) {
    				processAction((int[]) frameCache.get(action[2 + (i << 2)]), recursionCount + 3);
    				frameCache.removeAllByKey(action[2 + (i << 2)]);
    			}
    		}
    	}
    	else if (action[0] == 5) //FILL
    	{
    		imageCache.removeByKey(action[1]);
    		engine.getResourceLoader().evictImage(action[1]);
    	}
    	KeyValueStore hash = frameCache;
    	// Entries holding this exact array are removed by identity; the scan runs backwards so
    	// removals do not shift unvisited indices, and keys are removed in step with values.
    	for (int i = hash.values.size - 1; i >= 0; i--) {
    		if (action == hash.values.get(i)) {
    			hash.values.remove(i);
    			hash.keys.removeAt(i);
    		}
    	}
    }

    private final int[] loadOutfit(int frameID)
    {	
    	int[] frameData = null;
    	InputStream is = null;
    	int index;
    	// IDs inside the offset table are read from the shared resource 10 after skipping to their
    	// offset.
    	if (frameID < offsets.length) {
    		is = engine.getResourceLoader().getResourceStreamById(10);
    		index = offsets[frameID];
    	} else {
    		is = engine.getResourceLoader().getResourceStream(frameID + "");
    		index = 0;
    	}
    	DataInputStream dis = new DataInputStream(is);
    	try
    	{
    		if (index > 0)
    			dis.skipBytes(index);
    		int datatype = dis.readInt();
    		if (datatype == 1) // IMAGE
    			frameData = readImageEntry(dis);
    		else if (datatype == 2) // RECTANGLE
    			frameData = readRectEntry(dis);
    		else if (datatype == 3) // GROUP
    			frameData = readGroupEntry(dis);
    		else if (datatype == 5) // FILL
    			frameData = readFillEntry(dis);
    		else if (datatype == 20) {
    			int type2 = dis.readInt();
    			if (type2 == 3) {
    				frameData = readGroupEntry(dis);
    			}
    		}
    		
    		dis.close();
    		is.close();
    		
    	} catch (Exception e) {
			GameCore.printError(e);
		}
    	return frameData;
    }
    
    /**
     * Builds {1, imageID} and loads the image into the cache.
     */
    private final int[] readImageEntry(DataInputStream dis)
    {
    	int imageID;
    	int[] data = null;
		try
		{
			data = new int[2];
			data[0] = 1;
			data[1] = dis.readInt();
			imageID = data[1];
			cacheImage(imageID);
		}
		catch (Exception e)
		{
			GameCore.printError(e);
		}
    	return data;
    }
    
    /**
     * Builds {2, imageID, clipX, clipY, width, height}, the source region draw copies.
     */
    private final int[] readRectEntry(DataInputStream dis)
    {
    	int imageID;
    	int[] data = null;
		try
		{
			data = new int[6];
			data[0] = 2;

			// get image
			data[1] = dis.readInt();
			imageID = data[1];
			cacheImage(imageID);
			data[2] = dis.readInt();
			data[3] = dis.readInt();
			data[4] = dis.readInt();
			data[5] = dis.readInt();
		}
		catch (Exception e)
		{
			GameCore.printError(e);
		}
    	return data;
    }

    /**
     * Builds {5, imageID, leftWidth, rightEdge, top, bottom}, the slice bounds draw uses.
     */
    private final int[] readFillEntry(DataInputStream dis)
    {
    	int imageID;
    	int[] data = null;
		try
		{
			data = new int[6];
			data[0] = 5;

			// get image
			data[1] = dis.readInt();
			imageID = data[1];
			cacheImage(imageID);
			data[2] = dis.readInt();
			data[3] = dis.readInt();
			data[4] = dis.readInt();
			data[5] = dis.readInt();
		}
		catch (Exception e)
		{
			GameCore.printError(e);
		}
    	return data;
    }

    
    private final int[] readGroupEntry(DataInputStream dis)
    {
    	int[] data = null;
		try
		{
			int groupNum = dis.readInt();
			// Each child takes 4 slots {id, x, y, extra}; for example 3 children give 14 ints,
			// with child 1 at indices 6 to 9.
			data = new int[2 + (groupNum << 2)];
			data[0] = 3;
	    	data[1] = groupNum;
	    	for (int j = 0; j < groupNum; j++)
	    	{
	    		int entryID = dis.readInt();
	    		data[2 + (j << 2)] = entryID;
	    		// Frame children are loaded now, so nested groups are complete before this group
	    		// is returned.
	    		if (data[2 + (j << 2)] < 6000 && data[2 + (j << 2)] < 5000) {
					getFrame(data[2 + (j << 2)]);
				}
				data[3 + (j << 2)] = dis.readInt();
	    		data[4 + (j << 2)] = dis.readInt();
	    		
	    		// entries from 6000 up are boxes: store the index of their transform;
	    		// entries below 5000 are frames: store their flipped flag
	    		if (data[2 + (j << 2)] >= 6000) {
	    			// The index is the list size before the push, so it points at the transform
	    			// pushed next.
	    			data[5 + (j << 2)] = transformCache.size;
	    			
	    			int[] transform = new int[4];
	    			transform[0] = dis.readInt(); // width
	    			transform[1] = dis.readInt(); // height
	    			transform[2] = dis.readInt(); // argb fill OR -1
	    			transform[3] = dis.readInt(); // argb border OR -1
	    			transformCache.push(transform);

	    		} else if (data[2 + (j << 2)] < 5000) {
	    			data[5 + (j << 2)] = dis.readInt();
	    		}
	    	}
		}
		catch (Exception e)
		{
			GameCore.printError(e);
		}
    	return data;
    }
    
    public final int getWidth(int[] data)
    {
    	// Groups return -1; images and fills need their image already in imageCache.
    	int width = -1;
    	if (data[0] == 1) // IMAGE
		{ 
			int imageID = data[1];
			Image img = (Image) imageCache.get(imageID);
			width = img.getWidth();
		}
		else if (data[0] == 2) // RECTANGLE
		{
			width = data[4];
		}
		else if (data[0] == 3) // GROUP
		{
		}
		else if (data[0] == 5) // FILL
		{
			int imageID = data[1];
			Image img = (Image) imageCache.get(imageID);
			width = img.getWidth();
		}
    	return width;
    }

    public final int getHeight(int[] data)
    {
    	int height = -1;
    	if (data[0] == 1) // IMAGE
		{
			int imageID = data[1];
			Image img = (Image) imageCache.get(imageID);
			height = img.getHeight();
		}
		else if (data[0] == 2) // RECTANGLE
		{
			height = data[5];
		}
		else if (data[0] == 3) // GROUP
		{
		}
		else if (data[0] == 5) // FILL
		{
			// For fills the height is bottom minus top, while the width above is the whole image
			// width.
			height = data[5] - data[4];
		}
    	return height;
    }

    
    /**
     * Default anchor 20 (top | left)
     */
    public final void draw(GraphicsContext g, int[] frame, int x, int y)
    {
		// Width and height -1 mean no limit on the drawn size.
		draw(g, frame, x, y, -1, -1, false, 20);
    }
    
    public final void draw(GraphicsContext g, int[] frame, int x, int y, int anchor)
    {
		draw(g, frame, x, y, -1, -1, false, anchor);
    }

    public final void draw(GraphicsContext g, int[] frame, int x, int y, int width, int height, int anchor)
    {
		draw(g, frame, x, y, width, height, false, anchor);
    }

    
    
    /**
     * Images and rectangles pass the anchor on; fills handle
     * horizontal/vertical center, right and bottom themselves.
     * Transform 2 mirrors the region, 0 draws it unchanged.
     */
    public final void draw(GraphicsContext g, int[] frame, int x, int y, int w, int h, boolean flipped, int anchor)
    {
    	if (frame[0] == 1) // IMAGE
		{
			int imageID = frame[1];
			Image img = null;
			int width;
			int height;
			try
			{
				img = (Image) imageCache.get(imageID);
				width = img.getWidth();
				height = img.getHeight();
				// A given size can only shrink the region to min(image size, limit).
				if (w != -1) width = Math.min(width, w);
				if (h != -1) height = Math.min(height, h);
				// Mirroring with transform 2 while shifting x left by the width makes the drawn
				// image end at the given x.
				if (flipped) {
					x -= width;
				}
				g.drawImageRegion(img, 0, 0, width, height, flipped ? 2 : 0, x, y, anchor);
			}
			catch (Exception e)
			{
				// A missing image or any drawing error skips this record without output.
				return;
			}
		}
		else if (frame[0] == 2) // RECTANGLE
		{
			int imageID = frame[1];
			Image img = null;
			try
			{
				img = (Image) imageCache.get(imageID);
				int clipX = frame[2];
				int clipY = frame[3];
				int clipWidth = frame[4];
				int clipHeight = frame[5];
				int trans = flipped ? 2 : 0;
				if (w != -1) clipWidth = Math.min(clipWidth, w);
				if (h != -1) clipHeight = Math.min(clipHeight, h);
				if (flipped) {
					x -= clipWidth;
				}
				g.drawImageRegion(img, clipX, clipY, clipWidth, clipHeight, trans, x, y, anchor);
			}
			catch (Exception e)
			{
				return;
			}
		}
		// a GROUP in a GROUP
		else if (frame[0] == 3) // GROUP
		{
			for (int k = 0; k < frame[1]; k++) {
				int entryID = frame[2 + (k << 2)];
				int frameX = frame[3 + (k << 2)];
				int frameY = frame[4 + (k << 2)];
				boolean localFlipped;
				if (flipped) {
					// A child flag of 1 toggles the inherited flip, so flipping twice draws the
					// child unflipped.
					localFlipped = !(frame[5 + (k << 2)] == 1);
				} else {
					localFlipped = frame[5 + (k << 2)] == 1;
				}
				if (entryID >= 6000) {
					// boxes 6002 and 6004 are not drawn
					if (entryID == 6002 || entryID == 6004) {
						continue;
					}
					// The extra slot of a box is its index into transformCache.
					int[] transform = (int[]) transformCache.get(frame[5 + (k << 2)]);
					if (transform[2] != -1) {
						g.setColor(transform[2]);
						g.fillRect(x + frameX, y + frameY, transform[0], transform[1]);
					}
					if (transform[3] != -1) {
						g.setColor(transform[3]);
						int tW = transform[0];
						int tH = transform[1];
						// The border is drawn through the underlying MIDP Graphics object rather
						// than the wrapper.
						javax.microedition.lcdui.Graphics ogGraphics = g.graphics;
						ogGraphics.drawRect(x + frameX, y + frameY, tW, tH);
					}
				}
				else if (entryID < 5000) {
					int[] entryData = getFrame(entryID);
					if (flipped)
						frameX = -frameX;
					// Children are always placed with anchor 20, whatever anchor the group was
					// drawn with.
					draw(g, entryData, x + frameX, y + frameY, -1, -1, localFlipped, 20);
				}
			}
		}
		else if (frame[0] == 5) // FILL
		{
			int imageID = frame[1];
			Image img = (Image) imageCache.get(imageID);
			int leftWidth = frame[2];
			int rightEdge = frame[3];
			int top = frame[4];
			int bottom = frame[5];
			int imageWidth = img.getWidth();
			int trans = flipped ? 2 : 0;
			int totalWidth = rightEdge - leftWidth;
			int totalHeight = bottom - top;
			int rightWidth = imageWidth - rightEdge;
			if (w != -1) totalWidth = w;
			if (h != -1) totalHeight = h;
			
			// Anchor bits follow MIDP Graphics: 1 horizontal centre, 8 right, 2 vertical centre,
			// 0x20 bottom; after this adjustment every slice is drawn at top-left.
			if ((anchor & 1) != 0) x -= totalWidth >> 1; // horizontal center
			else if ((anchor & 8) != 0) x -= totalWidth; // right
			if ((anchor & 2) != 0) y -= totalHeight >> 1; // vertical center
			else if ((anchor & 0x20) != 0) y -= totalHeight; // bottom
			
			// middle part of the image is tiled between the left and right parts
			int tileWidth = imageWidth - rightWidth - leftWidth;
			// Example: image width 30, leftWidth 8, rightEdge 22 give rightWidth 8 and tileWidth
			// 14; with w 40, middleWidth is 24, so one full 14-pixel tile is drawn at x+8 and a
			// 10-pixel tile at x+22.
			int middleWidth = totalWidth - leftWidth - rightWidth;
			try
			{
				int pixelsLeft = middleWidth;
				int pixelOffset = 0;
				while (tileWidth <= pixelsLeft) {
					g.drawImageRegion(img, leftWidth, top, tileWidth, totalHeight, trans, x + leftWidth + pixelOffset, y, 20);
					pixelsLeft -= tileWidth;
					pixelOffset += tileWidth;
				}
				if (pixelsLeft > 0) {
					g.drawImageRegion(img, leftWidth, top, pixelsLeft, totalHeight, trans, x + leftWidth + pixelOffset, y, 20);
				}
				
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			g.drawImageRegion(img, 0, top, leftWidth, totalHeight, trans, x, y, 20);
			// Continuing the example, the left cap is drawn at x and the right cap at x + 8 + 24 =
			// x + 32.
			g.drawImageRegion(img, rightEdge, top, rightWidth, totalHeight, trans, x + leftWidth + middleWidth, y, 20);
		}
    }
    
	private static int[] computeDeltas(int[] d1, int[] d2)
	{
		int[] result = new int[4];
		try
		{
			int x1 = 0;
			int y1 = 0;
			int x2 = 0;
			int y2 = 0;
			// Each pass overwrites the result, so the returned values come from the last child
			// pair; e.g. (10,4) to (16,2) gives {600, -200, 16, 2}, and a group with no children
			// gives zeros.
			for (int i = 0; i < d1[1]; i++) {
				x1 = d1[3 + (i << 2)];
				y1 = d1[4 + (i << 2)];
				x2 = d2[3 + (i << 2)];
				y2 = d2[4 + (i << 2)];
				result[0] = (x2 - x1) * 100;
				result[1] = (y2 - y1) * 100;
				result[2] = x2;
				result[3] = y2;
			}
		} catch (Exception e) {
			GameCore.printError(e);
		}
    	return result;
    }
	
    /**
     * Returns the first child with ID partID: {x, y, width, height} for boxes from 6000 up, {x, y}
     * for IDs 5000 to 5999 with x negated when flipped, or null if none matches.
     */
    public final int[] findFrame(int[] animationFrame, int partID, boolean flipped)
    {
    	int[] frame = null;
    	for (int i = 0; frame == null && i < animationFrame[1]; i++) {
    		if (animationFrame[2 + (i << 2)] >= 6000) {
    			if (animationFrame[2 + (i << 2)] == partID) {
    				frame = new int[4];
    				frame[0] = animationFrame[3 + (i << 2)];
    				frame[1] = animationFrame[4 + (i << 2)];
    				int transformID = animationFrame[5 + (i << 2)];
    				int[] transform = (int[]) transformCache.get(transformID);
    				frame[2] = transform[0];
    				frame[3] = transform[1];
    			}
    		} else {
	    		// Frame children below 5000 are never matched.
	    		if (animationFrame[2 + (i << 2)] < 5000) continue;
	    		if (animationFrame[2 + (i << 2)] == partID) {
	    			frame = new int[2];
	    			frame[0] = animationFrame[3 + (i << 2)];
	    			frame[1] = animationFrame[4 + (i << 2)];
	    			if (flipped) frame[0] = -frame[0];
	    		}
    		}
    	}
    	return frame;
    }
}
