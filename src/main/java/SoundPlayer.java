/*
 * Wraps one MMAPI Player loaded from a bundled resource. The constructor creates, realizes and
 * prefetches it and sets looping or single play; play and stop drive it, and close releases it.
 * Every method checks player for null, so a failed load leaves a silent but usable object.
 * MediaException is printed, not thrown.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
   public Player player;
   public boolean looping;
   public VolumeControl volumeControl;

   /**
    * mediaType 0 loads MIDI and any other value loads WAV. A failure is only printed, which leaves
    * player and volumeControl null.
    */
   public SoundPlayer(String resourcePath, int mediaType, boolean loop)
   {
      looping = loop;

      try
      {
         InputStream stream;
         String mime;

         if (mediaType == 0)
         {
            stream = GameCanvas.openResource(this.getClass(), resourcePath);
            mime = "audio/midi";
         }
         else
         {
            stream = GameCanvas.openResource(this.getClass(), resourcePath);
            mime = "audio/x-wav";
         }

         player = Manager.createPlayer(stream, mime);

         if (player != null)
         {
            player.realize();
            player.prefetch();

            // A loop count of -1 is the MMAPI value for repeating without end.
            if (looping)
               player.setLoopCount(-1);
            else
               player.setLoopCount(1);

            volumeControl = (VolumeControl)player.getControl("VolumeControl");
         }
      }
      catch (Exception e)
      {
         System.out.println(e);
      }
   }

   public final void close()
   {
      if (player != null)
      {
         player.close();
      }
   }

   public final void play()
   {
      // A one-shot sound is rewound before each start so it replays from the beginning. A looping
      // one resumes where stop left it.
      if (!looping)
      {
         rewind();
      }

      if (player != null)
      {
         try
         {
            player.start();
         }
         catch (MediaException e)
         {
            System.out.println(e);
         }
      }
   }

   public final void stop()
   {
      if (player != null && player.getState() == Player.STARTED)
      {
         try
         {
            player.stop();
         }
         catch (MediaException e)
         {
            System.out.println(e);
         }
      }
   }

   private void rewind()
   {
      // Only a player in PREFETCHED state is rewound, which is the state a started player returns
      // to when stopped or finished.
      if (player != null && player.getState() == Player.PREFETCHED)
      {
         try
         {
            player.setMediaTime(-1);
         }
         catch (MediaException e)
         {
            System.out.println(e);
         }
      }
   }

   public final int setVolume(int level)
   {
      if (volumeControl == null)
         return 0;

      // MMAPI levels run from 0 to 100, and setLevel returns the level actually set. A return of 0
      // also covers the case with no volume control.
      return volumeControl.setLevel(level);
   }
   
}
