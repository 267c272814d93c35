package unnamed;

public interface Timings
{
	int[] timings = {13, 15, 17, 19};
}
