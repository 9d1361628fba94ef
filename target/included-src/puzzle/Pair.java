package puzzle;

/**
 * No equals or hashCode override, so two pairs compare by identity.
 */
class Pair<Ta, Tb> {

    private Ta first;
    private Tb second;

    Pair(Ta first, Tb second) {
        this.first = first;
        this.second = second;
    }

    Ta getFirst() {
        return first;
    }

    Tb getSecond() {
        return second;
    }
}
