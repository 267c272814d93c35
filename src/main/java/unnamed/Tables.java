/*
 * Holds three constant short lookup tables for classes implementing this interface.
 */
package unnamed;

public interface Tables {

    short[] frameGroups = {1, 2, 3, 4, 5, 7, 6, 0, 9};

    short[] dropKinds = {4, 1, 2, 3, -1};

    short[] summonTypes = {2, 4, 7, 15};
}
