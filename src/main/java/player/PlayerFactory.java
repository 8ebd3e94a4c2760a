/*
 * Creates the multicast and HLS engines that PlayerManager switches between.
 */
package player;

public interface PlayerFactory {
    Player2 createMultiPlayer();
    
    Player2 createHLSPlayer();

}
