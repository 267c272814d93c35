package unnamed;

public interface Tables {

    short[] cycleOrder = {1, 2, 3, 4, 5, 7, 6, 0, 9};

    short[] offsetTable = {4, 1, 2, 3, -1};

    short[] stepTable = {2, 4, 7, 15};
}
