import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class MidiPlayer {

	private static byte[] buffer = null;
	private static InputStream stream = null;
	private static String resourcePath = null;
	private static int entryCount = 0; // number of archive entries
	private static int[] offsets = null; // entry start offsets in archive (length + 1)
	private static int headerSize = 0;
	private static int[] lengths = null;
	private static int position = 0;
	/**
	 * Leading byte of the most recently sought entry, used to index mimeTypes.
	 */
	static int type = 0;

	// MIME type for every entry type
	static final String[] mimeTypes = { null, null, "audio/midi", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null };

	static Random random = null;
	static short[] table = null;

	// music enabled state
	static boolean enabled = false;
	static int soundCount = 0;
	private static byte[][] data = null;
	private static int[] types = null;

	// sound held by every slot
	private static int[] slotSound;

	// music player state for every slot
	public static int[] slotStates;

	private static int[] volumes;
	private static long[] startTimes;
	private static int[] loopCounts;

	public static Player[] players = null;

	static boolean openArchive(int id) throws Exception
	{
		final String path = "/" + id;

		// the archive is already loaded
		if (path == resourcePath)
			return true;

		// close the input stream of already loaded archive
		if (stream != null)
			stream.close();

		// get the input stream of the new archive and read its header
		resourcePath = path;

		stream = resourcePath.getClass().getResourceAsStream(resourcePath);
		position = 0;

		entryCount = readInt();
		headerSize = 4; // requires 32 bits

		// read in entry offsets and calculate the size (length) of every entry
		offsets = new int[entryCount + 1];
		lengths = new int[entryCount];

		offsets[0] = 0; // the first entry always starts at position 0

		for (int i = 0; i < entryCount; ++i) {
			offsets[i + 1] = readInt();
			headerSize += 4; // requires 32 bits
			// Each entry begins with one type byte that seekEntry consumes, so the payload is one
			// byte shorter than the gap between offsets; offsets 0 and 120 give a length of 119.
			lengths[i] = offsets[i + 1] - offsets[i] - 1;
		}

		// close stream and re-open again
		stream.close();

		stream = resourcePath.getClass().getResourceAsStream(resourcePath);

		position = 0;

		// skip the header (all of it, as well as offsets)
		skipBytes(headerSize);

		return true;
	}

	static void seekEntry(int entry) throws Exception {
		// Offsets count from the end of the header, which is 4 + 4 * entryCount bytes; with 3
		// entries, entry 0 starts at stream byte 16.
		final int offset = offsets[entry] + headerSize;

		// check the case when we're already at the requested position
		if (position == offset) {
			type = readByte();
			return;
		}

		int bytes = 0;

		if (position > offset) {
			// re-open the stream to go backwards
			stream = resourcePath.getClass().getResourceAsStream(resourcePath);

			position = 0;

			bytes = offset;
		}
		else
			bytes = offset - position;

		// skip up to the entry start
		skipBytes(bytes);

		type = readByte();
	}

	static void skipBytes(int bytes) throws Exception
	{
		buffer = new byte[256];

		int i;
		// Stops early at end of stream, leaving position at the bytes actually skipped.
		while (bytes > 0 && (i = stream.read(buffer, 0, Math.min(bytes, buffer.length))) > 0) {
			position += i;
			bytes -= i;
		}
	}

	static int getCount()
	{
		return entryCount;
	}

	static void closeArchive() throws Exception
	{
		// close the input stream of already loaded archive
		if (resourcePath != null) {
			if (stream != null) {
				stream.close();
				stream = null;
			}
			// -1 marks no open stream; clearing resourcePath makes the next openArchive load the
			// header again.
			position = -1;
			resourcePath = null;
		}
	}

	static int readByte() throws Exception
	{
		// Returns -1 at end of stream; position counts only bytes actually read.
		final int i = stream.read();
		if (i >= 0)
			++position;
		return i;
	}

	static int readBytes(byte[] data, int offset, int bytes) throws Exception
	{
		final int i = stream.read(data, offset, bytes);
		position += i;
		return i;
	}

	// NOTE: memory consuming function
	static byte[] readEntry(int id) throws Exception
	{
		if (id < 0 || id >= entryCount)
			return null;

		int bytesRead = 0;
		byte[] result = null;

		// seek to the requested entry
		seekEntry(id);

		// read in data from the entry
		result = new byte[lengths[id]];
		int i;
		// A short read leaves the rest of the array zero-filled.
		while (bytesRead < result.length && (i = stream.read(result, bytesRead, result.length - bytesRead)) > 0)
			bytesRead += i;

		// stream.read bypasses readByte, so position is advanced here once for the whole payload.
		position += bytesRead;

		return result;
	}

	static int readUnsignedByte() throws Exception
	{
		return readByte() & 0xFF;
	}

	static int readUnsignedShort() throws Exception
	{
		return readShort();
	}

	private static int readShort() throws Exception
	{
		// Little-endian: the first byte is the low byte.
		return readByte() & 0xFF | (readByte() & 0xFF) << 8;
	}

	static int readInt() throws Exception
	{
		return readRawInt();
	}

	private static int readRawInt() throws Exception
	{
		// Little-endian: bytes 10 00 00 00 read as 16.
		return readByte() & 0xFF | (readByte() & 0xFF) << 8 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24;
	}

	// this will load in image data from an entry with the specified id
	static Image loadImage(int id) throws Exception
	{
		byte[] imageData = readEntry(id);
		return Image.createImage(imageData, 0, imageData.length);
	}

	static void loadWithTable(int archiveFile, int tableIndex) throws Exception
	{
		openArchive(archiveFile);

		if (tableIndex >= 0) {
			seekEntry(tableIndex);

			table = new short[2048];

			// Reads 4096 bytes of little-endian shorts right after the entry's type byte.
			for (int i = 0; i < table.length; ++i)
				table[i] = (short)(readByte() & 0xFF | (readByte() & 0xFF) << 8);
		}

		closeArchive();
	}

	/**
	 * Returns a value in [min, max) when max > min; min 3 and max 7 give 3 to 6.
	 */
	static int randomInRange(int min, int max)
	{
		// the range is empty
		if (max == min) {
			return max;
		}

		// get a positive random integer

		// NOTE: if nextInt() returns 0x80000000, negating it leaves it negative
		int r = random.nextInt();

		if(r < 0) {
			r *= -1;
		}

		// return resulting random integer
		return min + (r % (max - min));
	}

	/**
	 * Bit-by-bit integer square root with a 16-bit result, giving the floor of the root for x
	 * below 2^32; sqrt(10) returns 3.
	 */
	static int sqrt(long x)
	{
		long result = 0;
		int shift = 15;
		long cur_bit = 0x8000;
		do {
			long tmp = ((result << 1) + cur_bit) << shift--;
			if (x >= tmp) {
				result += cur_bit;
				x -= tmp;
			}
		} while ((cur_bit >>= 1) > 0);

		return (int)result;
	}

	/**
	 * Triangle ramp that rises from 0 to value at the midpoint and falls back to 0 at duration;
	 * with duration 100 and value 80, positions 25 and 75 both give 40. Duration must be at least
	 * 2, or the halved divisor is zero.
	 */
	static int computeFade(int position, int value, int duration)
	{
		if (position > (duration >> 1)) {
			return ((duration - position) * value) / (duration >> 1);
		}

		return (position * value) / (duration >> 1);
	}

	static void initSlots(int songCount) throws Exception {
		// create the essential arrays of every slot
		players = new Player[2];
		slotSound = new int[2];
		slotStates = new int[2];
		volumes = new int[2];
		startTimes = new long[2];
		loopCounts = new int[2];

		// initialize every slot
		for (int i = 0; i < 2; ++i) {
			slotStates[i] = 0;
			volumes[i] = 100;
			startTimes[i] = 0;
			// -1 is the loop-forever value, matching what playInternal stores for loop type 0.
			loopCounts[i] = -1;
		}

		soundCount = songCount;
		data = new byte[soundCount][];
		types = new int[soundCount];
	}

	static void releaseAll() throws Exception {
		// Players are stopped before the sound data they were created from is dropped.
		stopAll();

		for (int i = 0; i < soundCount; ++i)
			data[i] = null;

		data = null;
		types = null;

		for (int i = 0; i < 2; ++i)
			releaseSlot(i);

		players = null;
		slotSound = null;
		slotStates = null;
		volumes = null;
		startTimes = null;
		loopCounts = null;
	}

	static void loadSound(int sound) throws Exception
	{
		if (sound < 0)
			return;

		data[sound] = readEntry(sound);
		// type was set by seekEntry inside readEntry, so the archive must be open when this runs.
		types[sound] = type;
	}

	static void unloadSound(int sound) throws Exception
	{
		releaseSoundPlayers(sound);

		if (sound < 0)
			return;

		// if the sound is loaded, unload it
		if (data[sound] != null) {
			data[sound] = null;
			types[sound] = 0;
		}
	}

	static void ensurePlayer(int sound, int slot) throws Exception
	{
		// only the first slot is prepared ahead
		if (slot > 0)
			return;

		createPlayer(sound, slot);
	}

	private static void createPlayer(int sound, int slot) throws Exception
	{
		players[slot] = Manager.createPlayer(new ByteArrayInputStream(data[sound]), mimeTypes[types[sound]]);
		if (players[slot] == null) {
			return;
		}

		// prefetch brings the player to PREFETCHED, which state code 1 below mirrors.
		players[slot].realize();
        players[slot].prefetch();

        slotStates[slot] = 1; // prefetched
        slotSound[slot] = sound;
	}

	static void play(int sound, int slot, int loopType) throws Exception
	{
		playInternal(sound, slot, loopType);
	}

	private static void playInternal(int sound, int slot, int loopType) throws Exception
	{
		// if music is disabled
		if (!enabled)
			return;

		// initialize a player
		if (players == null) {
			players = new Player[2];
			createPlayer(sound, slot);
		} else if (players[slot] == null) {
			createPlayer(sound, slot);
		}

		// recreate the player unless it holds this sound and is prefetched
		if (slotSound[slot] != sound || slotStates[slot] != 1) {
			releasePlayer(slot);
			createPlayer(sound, slot);

			// short pause after recreating the player
			try
			{
				Thread.sleep(50);
			}
			catch (Throwable t)
			{

			}
		}

		try {
			// setLoopCount rejects 0, while -1 makes the player loop indefinitely.
			if (loopType == 0) // 0 means loop forever
				loopType = -1; // this is the value to loop forever

			players[slot].setLoopCount(loopType);
			players[slot].start();
			slotStates[slot] = 2; // playing
			// Storing the converted value lets resumePlayer replay the sound with the same
			// looping.
			loopCounts[slot] = loopType;
		} catch (Exception e) {
			return;
		}
	}

	static void stopSound(int slot) throws Exception
	{
		stopPlayer(slot);
	}


	private static void releaseSoundPlayers(int sound)
	{
        for(int i = 0; i < 2; i++)
        {
            if(slotSound[i] == sound)
            {
                try
                {
	                if(isPlaying(sound, i))
	                {
	                    stopPlayer(i);
	                }
                    releasePlayer(i);
                }
                catch (Throwable t)
                {
                }
            }
        }
	}


	private static void stopPlayer(int slot) throws Exception
	{
		// if no player info exists for this slot, don't do anything
		if (players == null)
			return;

		// if no player is initialized, no need to stop it
		// NOTE: remember that a player can be uninitialized (lazy initialization)
		if (players[slot] == null)
			return;

		// stop the player
        try
        {
            players[slot].stop();
            Thread.sleep(150);
        }
        catch (Throwable t)
        {
        }

		// mark this player's slot as prefetched (stopped)
		slotStates[slot] = 1;
	}

	static void pauseSlot(int slot) throws Exception
	{
		pausePlayer(slot);
	}

	private static void pausePlayer(int slot) throws Exception
	{
		// if no player info exists for this slot, don't do anything
		if (players == null)
			return;

		// if no player is initialized, no need to stop it
		// NOTE: remember that a player can be uninitialized (lazy initialization)
		if (players[slot] == null)
			return;

		// stop the player
        try
        {
            players[slot].stop();
            Thread.sleep(100);
        }
        catch (Throwable t)
        {
        }

		// mark this player's slot as paused
		slotStates[slot] = 3;
	}

	static boolean isPaused(int slot)
	{
		// check if the player is paused
		if (slotStates != null && slotStates[slot] == 3) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isPlayingSound(int sound, int slot)
	{
		// Check if the player holds a specific sound
		if (slotStates != null && slotSound[slot] == sound) {
			return true;
		} else {
			return false;
		}
	}

	static void resumeSlot(int slot) throws Exception
	{
		resumePlayer(slot);
	}


	private static void resumePlayer(int slot) throws Exception
	{
		// if music is disabled, don't do anything
		if (!enabled)
			return;

		// if the player was not initialized or closed, don't do anything
		if (players[slot] == null)
			return;

		// if the player is not paused, restart its sound instead of resuming
		if (slotStates[slot] != 3) {
			stopPlayer(slot);
			playInternal(slotSound[slot], slot, loopCounts[slot]);
			return;
		}

		// the player is paused, so resume it
		players[slot].start();

		slotStates[slot] = 2;
	}

	private static boolean isPlaying(int sound, int slot) throws Exception
	{
		if (sound < 0)
			return false;

		// if the player is not playing, there is no need to stop it
		if (slotStates[slot] != 2) {
			return false;
		}

		// the slot holds another sound
		if (slotSound[slot] != sound) {
			return false;
		}

		// check whether this player is still in STARTED state
		if (players[slot].getState() == Player.STARTED) {
			return true;
		} else {
			return false;
		}
	}

	// cleanly close and deallocate resources of a player occupying a slot
	static void releaseSlot(int slot) throws Exception
	{
		releasePlayer(slot);
	}

	private static void releasePlayer(int slot) throws Exception
	{
		if(players != null && players[slot] != null)
    	{
    		// Stop, deallocate, then close; the slot is marked empty (0) even when no player
    		// existed.
    		players[slot].stop();
            players[slot].deallocate();
            players[slot].close();

            try
            {
                Thread.sleep(150);
            }
            catch (Throwable t)
            {
            }

    		players[slot] = null;
    	}

		// mark this player's slot as empty
        if(slotStates != null)
        {
            slotStates[slot] = 0;
        }
	}

	// stop all players (for all of the allocated slots)
	private static void stopAll() throws Exception
	{	
		for (int i = 0; i < 2; ++i) {
			stopSound(i);
		}
	}
}
