package listener;

/**
 * Hears the play position, from PlayerService.notifyProgress or a player's own timer.
 */
public interface PositionListener {

    /**
     * @param duration  length of the media (or of the current schedule)
     * @param position  current position
     * @param available length that can be played now (the buffered or time-shift range)
     */
    void onPosition(int duration, int position, int available);
}
