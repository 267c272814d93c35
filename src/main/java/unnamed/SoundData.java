package unnamed;

/** Sound index -> resource id and MIME type index (SoundPlayer): all sounds are MIDI (3). */
public interface SoundData
{
	short[] resourceIds = {29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42};

	short[] mimeIndexes = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
}
