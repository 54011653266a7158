// Stand-in for the Nokia UI API's tone player, a device no registry serves: it makes no noise and
// only keeps the state the game asks for, playing (0) from play until stop, stopped (1) otherwise.
package com.nokia.mid.sound;

public class Sound {
  private int state = 1;

  public Sound(byte[] data, int type) {
  }

  public void play(int loops) {
    state = 0;
  }

  public void stop() {
    state = 1;
  }

  public int getState() {
    return state;
  }
}
