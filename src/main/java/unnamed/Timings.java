/*
 * Shares four image ids as a constant array on an interface.
 */
package unnamed;

public interface Timings
{
	int[] fontImageIds = {13, 15, 17, 19};
}
