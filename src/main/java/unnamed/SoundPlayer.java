package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Static state shared by every instance. MIDI ids run 0..3 and clip ids run 0..5.
 */
public final class SoundPlayer {
   /**
    * Sound data
    */
   private static Player[] midiPlayers = null;
   private static Player[] wavPlayers = null;
   public static int currentMidi = -1;
   public static int currentWav = -1;

   /**
    * Loads the MIDI players and the clip players.
    */
   public SoundPlayer() {
      // Each construction replaces the static players with newly loaded ones.
      midiPlayers = new Player[4];

      for (int i = 0; i < 4; i++) {
         loadPlayer(i, 5);
      }

      wavPlayers = new Player[6];

      for (int i = 0; i < 6; i++) {
         loadPlayer(i, 6);
      }
   }

   /**
    * Any exception, for example from an empty slot, skips the remaining players and the reset of
    * currentMidi.
    */
   public static void stopAll() {
      try {
         for (int i = 0; i < midiPlayers.length; i++) {
            if (midiPlayers[i].getState() == Player.STARTED) {
               midiPlayers[i].stop();
            }
         }

         for (int i = 0; i < wavPlayers.length; i++) {
            // A clip slot stays empty where the host cannot decode AMR.
            if (wavPlayers[i] != null && wavPlayers[i].getState() == Player.STARTED) {
               wavPlayers[i].stop();
            }
         }

         currentMidi = -1;
      } catch (Exception e) {
         new StringBuffer().append("EXCEPTION: Sound.stopMidi(): ").append(e.toString()).toString();
      }
   }

   /**
    * Stops the selected MIDI file, if it is currently playing.
    *
    * @return Whether or not a file was playing, and has now been successfully stopped
    */
   public static boolean stopMidi(int id) {
      try {
         if (id == -1) return false;
         else if (id >= 4) return false;


         if (midiPlayers[id].getState() != Player.STARTED) {
            return false;
         } else {
            if (id != -1) midiPlayers[id].stop();

            currentMidi = -1;

            return true;
         }
      } catch (Exception e) {
         new StringBuffer().append("EXCEPTION: Sound.stopMidi(): ").append(e.toString()).toString();

         return false;
      }
   }

   /**
    * Plays the given MIDI file, stopping any other one that is currently playing.
    *
    * @param looping Loop count given to the player
    * @return Whether or not the file is now playing
    */
   public static boolean playMidi(int id, int looping) {
      try {
         if (id == -1 || !GameState.soundOn) return false;
         else if (id >= 4) return false;

         // Loop count is set only when switching tracks. MMAPI rejects setLoopCount on a started
         // player.
         if (currentMidi != id) midiPlayers[id].setLoopCount(looping);

         // If there's a file currently playing, stop it and play only the current one
         if (currentMidi != -1) {
            if (midiPlayers[currentMidi].getState() == Player.STARTED) {
               // A request for the track that is already playing keeps it running without a
               // restart.
               if (currentMidi == id) return true;
               else stopMidi(currentMidi);
            }
         }

         // The missing break is needed: an unrealized player must be realized and then prefetched.
         // A prefetched player goes straight to start.
         switch (midiPlayers[id].getState()) {
            case Player.UNREALIZED:
               midiPlayers[id].realize();
            case Player.REALIZED:
               midiPlayers[id].prefetch();
         }

         midiPlayers[id].start();
         currentMidi = id;

         return true;
      } catch (Exception e) {
         new StringBuffer().append("EXCEPTION: Sound.playMidi(): ").append(e.toString()).toString();

         return false;
      }
   }

   /**
    * Stops the selected clip, if it is currently playing.
    *
    * @return Whether or not a clip was playing, and has now been successfully stopped
    */
   public static boolean stopWav(int id) {
      try {
         if (id == -1) return false;
         else if (id >= 6) return false;


         if (wavPlayers[id].getState() != Player.STARTED) {
            return false;
         } else {
            if (id != -1) wavPlayers[id].stop();

            currentWav = -1;

            return true;
         }
      } catch (Exception e) {
         new StringBuffer().append("EXCEPTION: Sound.stopWav(): ").append(e.toString()).toString();

         return false;
      }
   }

   /**
    * Plays the given .amr clip, stopping any other one that is currently playing.
    *
    * @param looping Loop count given to the player
    * @return Whether or not the clip is now playing
    */
   public static boolean playWav(int id, int looping) {
      try {
         if (id == -1 || !GameState.soundOn) return false;
         else if (id >= 6) return false;

         // Same rule as playMidi: setLoopCount is not allowed while the player is started.
         if (currentWav != id) wavPlayers[id].setLoopCount(looping);

         // If there's a file currently playing, stop it and play only the current one
         if (currentWav != -1) {
            if (wavPlayers[currentWav].getState() == Player.STARTED) {
               if (currentWav == id) return true;
               else stopWav(currentWav);
            }
         }

         // Falls through on purpose, as in playMidi.
         switch (wavPlayers[id].getState()) {
            case Player.UNREALIZED:
               wavPlayers[id].realize();
            case Player.REALIZED:
               wavPlayers[id].prefetch();
         }

         wavPlayers[id].start();
         currentWav = id;

         return true;
      } catch (Exception e) {
         new StringBuffer().append("EXCEPTION: Sound.playAMR(").append(id).append("): ").append(e.toString()).toString();

         return false;
      }
   }

   // type 5 loads a MIDI player, type 6 an AMR player
   private static boolean loadPlayer(int id, int type) {
      switch (type) {
         case 5:
            try {
               new StringBuffer().append("   Load res").append(id).append(".mid").toString();

               switch (id) {
                  case 0:
                     midiPlayers[id] = Manager.createPlayer(ScreenRenderer.strings.openResource("main.mid"), "audio/midi");
                     break;
                  case 1:
                     midiPlayers[id] = Manager.createPlayer(ScreenRenderer.strings.openResource("win.mid"), "audio/midi");
                     break;
                  case 2:
                     midiPlayers[id] = Manager.createPlayer(ScreenRenderer.strings.openResource("lose.mid"), "audio/midi");
                     break;
                  case 3:
                     midiPlayers[id] = Manager.createPlayer(ScreenRenderer.strings.openResource("options.mid"), "audio/midi");
                     break;

               }
            } catch (IOException e) {
               new StringBuffer().append("Can't load res").append(id).append(".mid").toString();
               return false;
            } catch (MediaException e) {
               new StringBuffer().append("Media problem with res").append(id).append(".mid").toString();
               return false;
            }
            break;

         case 6:
            try {
               new StringBuffer().append("   Load res").append(id).append(".wav").toString();

               switch (id) {
                  case 0:
                     wavPlayers[id] = Manager.createPlayer(ResourceUtil.openResource("start.amr"), "audio/amr");
                     break;
                  case 1:
                     wavPlayers[id] = Manager.createPlayer(ResourceUtil.openResource("end.amr"), "audio/amr");
                     break;
                  case 2:
                     wavPlayers[id] = Manager.createPlayer(ResourceUtil.openResource("crash1.amr"), "audio/amr");
                     break;
                  case 3:
                     wavPlayers[id] = Manager.createPlayer(ResourceUtil.openResource("crash2.amr"), "audio/amr");
                     break;
                  case 4:
                     wavPlayers[id] = Manager.createPlayer(ResourceUtil.openResource("slide_grave.amr"), "audio/amr");
                     break;
                  case 5:
                     wavPlayers[id] = Manager.createPlayer(ResourceUtil.openResource("check.amr"), "audio/amr");
                     break;
               }
            } catch (IOException e) {
               new StringBuffer().append("Can't load res").append(id).append(".wav").toString();
               return false;
            } catch (MediaException e) {
               new StringBuffer().append("Media problem with res").append(id).append(".wav").toString();
               return false;
            }
            break;
      }

      return true;
   }
}
