/*
 * Provides one canvas that works in four modes, chosen by the constructor: an image viewer, a
 * media player for an address (either a player screen or a background sound), an RGB color editor
 * and a key test screen. Paint, key and pointer handlers branch on the mode flags. For media, the
 * constructor starts run on a worker thread, which creates and starts a Player, polls it every 250
 * ms until it ends, then releases everything and may move to the next playlist entry. Static
 * fields are shared by all instances: loading lets only one sound be prepared at a time, and
 * volumeLevel carries the level from one player screen to the next. stopPlayer is the common
 * teardown used by run, the key handlers and the end-of-media event.
 */
package app.browser;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

public final class MediaPlayerCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {
  // static
  private static Object lock;
  /**
   * Only the instance that is Audio.currentSound sets and clears this flag; every playback thread
   * polls it every 100 ms before it builds a player.
   */
  public static volatile boolean loading; // currently preparing media resource for playing?
  public static String[] playlist; // playlist of currently played media files (playlist mode)
  public static int playlistIndex; // playlist position
  public static boolean stopRequested; // playback stopped by the user?
  public static String startFile;
  public static int volumeLevel; // current volume level
  public static String currentTitle;
  public static int pendingAction;
  public static boolean backPressed; // player left with the left soft key?
  // main
  public int selectedIndex = -1;
  public boolean playing; // playback in progress?
  public boolean started; // playback thread reached the playing loop or finished?
  public boolean showScreen; // player screen shown (not a background sound)?
  public boolean needsRedraw; // background needs a full redraw?
  // private
  private int softBarTextColor;
  private int softBarFromColor, softBarToColor;
  private String fileName; // raw file name of current media being loaded
  private String mediaUrl; // address of the currently started video, audio or tone sequence
  private boolean imageMode, imageLoading; // image viewer mode, image update running in its own thread?
  private boolean colorMode;
  private boolean keyTestMode;
  private boolean videoMode; // active media is video or audio?
  private boolean playerMode; // media player mode
  private boolean dragging; // image dragging in progress?
  private boolean fullScreenPending;
  public byte clickCount; // image viewer mode, counts taps for double tap detection
  private int lastPointerX, lastPointerY; // last drag position
  private int pressX, pressY; // last pressed position (key test mode)
  private int pointerX, pointerY; // current pointer position (key test mode)
  private BrowserView renderer; // view refreshed after a color was saved
  private Command saveCommand, cancelCommand;
  /**
   * drawPlayer fills these entries on every paint and pointerPressed reads them, so taps only work
   * after the first paint; each entry is an int[] of x, y, width and height.
   */
  private Object[] hitRegions; // time label (0) and volume bars (1-5) coordinates (x,y,w,h)
  private Player player;
  private VolumeControl volumeControl;
  private Font labelFont;
  private Font infoFont;
  private Image image;
  private String keyLabel;
  private String lastEvent;
  private TextInputBox textBox;
  private StringBuffer counterBuffer; // playlist status (current-count)
  private boolean paused;
  private boolean layoutDone;
  private boolean waitingForKey;
  /**
   * Red, green and blue of rgbValue, each multiplied by 100 so that slider widths can be worked
   * out in integers; for example 255 is stored as 25500.
   */
  private int[] channelValues;
  /**
   * originalColor keeps the color passed in and is shown as the old color; rgbValue is the color
   * being edited and is the one that gets saved.
   */
  private int originalColor, rgbValue;
  private int lastGameAction;
  /**
   * Index of the slider captured by the pointer, or -1 when none is captured; while a slider is
   * captured, a drag cannot switch to another one.
   */
  private int activeChannel = -1;
  private Object[] sliderRegions; // slide hit coordinates (x,y,w,h)
  /**
   * Selected hex digit, from 0 to 5, where 0 is the high digit of red and 5 is the low digit of
   * blue.
   */
  private int selectedDigit;
  private int fontHeight;
  private int cellWidth;
  private int lastKeyCode;
  private int viewHeight;
  private int imageWidth;
  private int viewWidth;
  private int scrollX;
  private int scrollY;
  private int pageStepX;
  private int pageStepY;
  private int imageHalfWidth;
  private int imageHeight;
  private int imageHalfHeight;
  /**
   * The playback clock is playStartMs; the pause fields freeze it, and resumePosition is -1
   * whenever no pause position is saved.
   */
  private long playStartMs;
  private long pauseStartMs;
  private long resumePosition;
  private long pausedElapsed;

  static {
    // initStatics sets the default volume and creates the lock before any instance can use them.
    Static.regClass(20);
    initStatics();
  }

  // Key test screen
  public MediaPlayerCanvas(byte showTestScreen) {
    super();
    // waitingForKey stays true until the first key or pointer event, so the first paint shows only
    // the instructions.
    this.waitingForKey = true;
    this.keyTestMode = true;
    this.lastEvent = "";
    this.keyLabel = "";
    this.lastKeyCode = 0;
    this.lastGameAction = 0;
    // Only the key test screen uses infoFont; paint draws every line of that screen with it.
    this.infoFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.videoMode = false;
    this.playerMode = false;
    this.colorMode = false;
    this.imageMode = false;
  }

  // Image viewer
  public MediaPlayerCanvas() {
    super();
    Config.freeMemory();
    // Full screen is put off to the first paint when the config asks for a delayed switch or the
    // display mode is 2; otherwise it is set at once.
    imageMode = true;
    colorMode = false;
    videoMode = false;
    playerMode = false;
    keyTestMode = false;
    // The browser layout is recomputed before this canvas takes over the display.
    Browser.canvas.updateLayout(false, Browser.canvas.layoutMode);
    fullScreenPending = Config.delayFullScreen
        || Config.displayMode == 2;
    if (!fullScreenPending) {
      this.setFullScreenMode(true);
    }
  }

  // Media player for the given address
  public MediaPlayerCanvas(String url, boolean showScreen) {
    // An address shorter than four characters leaves the object idle: no thread is started and
    // started stays false. The flag showScreen chooses a player screen (true) over a background sound
    // (false).
    super();
    this.started = false;
    if (url == null || url.length() < 4) {
      return;
    }
    this.mediaUrl = url;
    int start = url.lastIndexOf('/') + 1;
    // The file name is the text after the last slash, or the whole address when there is none; run
    // uses it to guess a content type and drawPlayer shows it as the title.
    this.fileName = url.substring(start);
    this.playerMode = true;
    this.videoMode = FileUtil.isVideo(fileName);
    this.colorMode = false;
    this.imageMode = false;
    this.keyTestMode = false;
    this.player = null;
    this.playing = showScreen;
    this.showScreen = showScreen;
    // A player screen is the current sound too: the browser canvas draws it and close(boolean)
    // ends it.
    if (showScreen) {
      Audio.currentSound = this;
    }
    // After the user has left a player with the left soft key, a new player starts with playing
    // false, so run does not bring the player screen back to the front.
    if (MediaPlayerCanvas.backPressed) {
      this.playing = false;
    }
    this.softBarFromColor = 61;
    this.softBarToColor = 62;
    this.softBarTextColor = 3;
    // The viewport is measured only for the player screen; background sounds never draw.
    if (showScreen) {
      updateViewport();
    }
    // The constructor ends by starting run on a worker thread, so all fields that run reads must
    // be set before that point.
    MediaPlayerCanvas.stopRequested = false;
    this.hitRegions = new Object[6];
    this.counterBuffer = new StringBuffer();
    Config.startThread(this);
  }

  public Image loadImage(FileStore store, boolean showFailure) {
    // A shared image from Page.icons stands in while the file loads, and the worker thread
    // repaints with it.
    this.image = Page.icons[16];
    Config.startThread(this);
    // Waits in 50 ms slices until run clears imageLoading; the notify in run wakes this loop
    // early. Because this is a do-while, it always waits at least once.
    do {
      try {
        synchronized (lock) {
          lock.wait(50L);
        }
      } catch (Exception e) {
      }
    } while (imageLoading);
    image = Config.loadImage(store);
    // When loading fails and showFailure is true, the failure text becomes the image: a white box
    // sized to that text, with the text drawn in black, so the viewer still has something to show.
    if (image == null && showFailure) {
      String errStr = Config.text(549);
      int textWidth = Config.stringWidth(0, errStr);
      image = Image.createImage(textWidth, Config.fontHeight(0));
      Graphics g = image.getGraphics();
      g.setColor(16777215);
      g.fillRect(0, 0, image.getWidth(), image.getHeight());
      g.setColor(0);
      g.setFont(Config.fonts[0]);
      g.drawString(errStr, 0, 0, 20);
    }
    // The cached sizes must be refreshed whenever image changes, because the scroll limits and the
    // fit-to-screen step read them.
    updateImageSize();
    this.repaint();
    return image;
  }

  /**
   * The halves are needed because the image is drawn around its center (scrollX, scrollY).
   */
  private void updateImageSize() {
    // cached width and height values for scroll bounds
    if (image != null) {
      imageWidth = image.getWidth();
      imageHalfWidth = imageWidth >> 1;
      imageHeight = image.getHeight();
      imageHalfHeight = imageHeight >> 1;
    }
  }

  /**
   * scrollX is the x of the image center. A positive dir moves the image right, and the left edge
   * (scrollX - half) is kept from going past 0. A negative dir moves it left, and the right edge
   * is kept from going inside viewWidth. For example, with viewWidth 240 and an image 480 wide,
   * scrollX stays between 0 and 240.
   */
  private void scrollHorizontal(int dir) {
    // scrolling and screen bounds border checks
    scrollX += dir;
    if (dir > 0) {
      if (scrollX - imageHalfWidth > 0) {
        scrollX = imageHalfWidth;
      }
    } else if (scrollX + imageHalfWidth < viewWidth) {
      scrollX = viewWidth - imageHalfWidth;
    }
  }

  private void scrollVertical(int dir) {
    // scrolling and screen bounds border checks
    scrollY += dir;
    if (dir > 0) {
      if (scrollY - imageHalfHeight > 0) {
        scrollY = imageHalfHeight;
      }
    } else if (scrollY + imageHalfHeight < viewHeight) {
      scrollY = viewHeight - imageHalfHeight;
    }
  }

  // Image viewer key handling
  private void handleImageKey(int keyCode) {
    // Every key is first mapped by the browser; -6 and -7 are the soft keys, and both close the
    // viewer and return to the browser.
    int action = Browser.canvas.mapKey(keyCode);
    switch (action) {
      case -7:
      case -6: {
        FileUtil.release();
        this.image = null;
        Config.setCurrent(Browser.canvas);
      }
      break;
      case 1: // up
        // When the image already fits vertically, up and down do nothing and return without a
        // repaint.
        if (viewHeight < imageHeight) {
          scrollVertical(+pageStepY);
        } else {
          return;
        }
        break;
      case 2: // left
        // Left and right scroll only when the image is wider than the view; otherwise they step to
        // the previous or next image through the navigator.
        if (viewWidth < imageWidth) {
          scrollHorizontal(+pageStepX);
        } else {
          Config.getNavigator().previousImage();
          return;
        }
        break;
      case 5: // right
        if (viewWidth < imageWidth) {
          scrollHorizontal(-pageStepX);
        } else {
          Config.getNavigator().nextImage();
          return;
        }
        break;
      case 6: // down
        if (viewHeight < imageHeight) {
          scrollVertical(-pageStepY);
        } else {
          return;
        }
        break;
      case -5:
      case 8: { // fire centers the image
        scrollX = viewWidth >> 1;
        scrollY = viewHeight >> 1;
        break;
      }
      default:
        // Action 42 fits the image to the screen; it is also sent by a double tap in
        // pointerPressed. Any other unmapped action closes the viewer.
        if (action == 42) {
          // Resetting the viewport first centres the image and recomputes the page steps.
          updateViewport();
          // fit the image to the screen
          try {
            int imgW, imgH;
            int imageHeight = image.getHeight();
            int imageWidth = image.getWidth();
            // The aspect ratio is kept in thousandths as integers. For example, a 300 by 600 image
            // on a 240 by 320 screen gives a ratio of 2000 and a size of 160 by 320; an 800 by 600
            // image gives a ratio of 1333 and a size of 240 by 180. The second pass shrinks the
            // other side whenever the first result overflows the screen.
            if (imageHeight > imageWidth) {
              imgH = this.getHeight();
              imgW = imgH * 1000 / (imageHeight * 1000 / imageWidth);
              if (imgW > this.getWidth()) {
                imgW = this.getWidth();
                imgH = imgW * 1000 / (imageWidth * 1000 / imageHeight);
              }
            } else {
              imgW = this.getWidth();
              imgH = imgW * 1000 / (imageWidth * 1000 / imageHeight);
              if (imgH > this.getHeight()) {
                imgH = this.getHeight();
                imgW = imgH * 1000 / (imageHeight * 1000 / imageWidth);
              }
            }
            // Any failure in scaling, including running out of memory or an integer ratio that
            // rounds to zero for an extremely thin image, is caught; the handler only frees memory
            // and leaves the image unscaled.
            image = Config.scaleImage(image, 0, imgH, imgW, false);
            updateImageSize();
          } catch (Throwable e) {
            Config.freeMemory();
          }
          break;
        }
        FileUtil.release();
        this.image = null;
        Config.setCurrent(Browser.canvas);
        break;
    }
    this.repaint();
  }

  /**
   * run serves two purposes. In image mode it measures and repaints, then releases loadImage. In
   * media mode it plays mediaUrl to the end.
   */
  public void run() {
    // image loading asynchronously process
    if (imageMode) {
      // imageLoading is raised while the worker measures and repaints, and is cleared before the
      // notify so that the loop in loadImage ends once it wakes.
      this.imageLoading = true;
      updateImageSize();
      this.repaint();
      imageLoading = false;
      try {
        synchronized (lock) {
          lock.notify();
        }
        return;
      } catch (Exception e) {
        return;
      }
    }
    // When a stop was requested before this thread got going, the playlist is dropped and nothing
    // is played.
    if (stopRequested) {
      MediaPlayerCanvas.playlist = null;
      return;
    }
    String prevErr = "";
    InputStream in = null;
    String contentType = null;
    Connection connection = null;
    try {
      try {
        // wait until the previous sound has been prepared
        while (MediaPlayerCanvas.loading) {
          Thread.sleep(100L);
        }
        try {
          if (this == Audio.currentSound) {
            MediaPlayerCanvas.loading = true;
          }
          stopPlayer();
          // Run mode 4 skips the direct attempt and goes straight to the content-type path.
          if (Config.runMode == 4) {
            throw new Exception();
          }
          player = Manager.createPlayer(mediaUrl);
          if (player == null) {
            throw new Exception();
          }
        } catch (Exception e1) {
          // second try with an explicit content type
          if (mediaUrl.startsWith("seq://")) {
            contentType = "audio/x-tone-seq";
          } else {
            prevErr = e1.toString();
            String lowerName = Config.toLowerCase(fileName);
            if (lowerName.endsWith(".wav") || lowerName.endsWith(".wave")) {
              contentType = "audio/x-wav";
            } else if (lowerName.endsWith(".mp3")) {
              contentType = "audio/mpeg";
            } else if (lowerName.endsWith(".mid") || lowerName.endsWith(".midi")
                || lowerName.endsWith(".kar")) {
              contentType = "audio/midi";
            } else if (lowerName.endsWith(".amr")) {
              contentType = "audio/amr";
            } else if (lowerName.endsWith(".mmf")) {
              contentType = "audio/mmf";
            } else if (lowerName.endsWith(".imy")) {
              contentType = "audio/imy";
            } else if (lowerName.endsWith(".bas")) {
              contentType = "audio/bas";
            } else if (lowerName.endsWith(".m4a")) {
              contentType = "audio/x-m4a";
            } else if (lowerName.endsWith(".aac")) {
              contentType = "audio/x-aac";
            } else if (lowerName.endsWith(".jts")) {
              contentType = "audio/x-tone-seq";
            } else if (lowerName.endsWith(".3gp")) {
              contentType = "video/3gpp";
            } else if (lowerName.endsWith(".mpg") || lowerName.endsWith(".mp4")) {
              contentType = "video/mp4";
            } else {
              // unsupported format
              return;
            }
            stopPlayer();
            Config.getFileStore().setCurrentPath(mediaUrl.substring(8));
          }
          // Tone sequences always run on the device tone player and are loaded through ToneControl
          // below; other types are streamed from the opened connection.
          if ("audio/x-tone-seq".equals(contentType)) {
            player = Manager.createPlayer("device://tone");
          } else {
            in = Config.getFileStore().openInputStream(connection = FileUtil.openConnection(Connector.READ));
            player = Manager.createPlayer(in, contentType);
          }
        }
        // Both paths meet here; a missing player raises an error with "unsupported" in its text,
        // which triggers the longer message in the catch block.
        if (player == null) {
          throw new Exception("unsupported");
        }
        if (player != null) {
          player.realize();
        }
        if (player != null) {
          player.addPlayerListener(this);
        }
        if ("audio/x-tone-seq".equals(contentType) && player != null) {
          // sequence control
          ToneControl toneControl = (ToneControl) player.getControl("ToneControl");
          if (mediaUrl.startsWith("seq://")) {
            toneControl.setSequence(Config.parseToneSequence(mediaUrl.substring("seq://".length())));
          } else {
            toneControl.setSequence(Config.getFileStore().readAllBytes(connection = FileUtil.openConnection(Connector.READ)));
          }
        }
        // The player screen needs a full background redraw the first time it is painted.
        this.playing = true;
        this.needsRedraw = true;
        // video control
        VideoControl video = null;
        if (showScreen && videoMode) {
          if (player != null && (video = (VideoControl) player.getControl("VideoControl")) != null) {
            // Video is drawn on this canvas with a 2-pixel margin, unless the config asks for a
            // Form. In that case the video item is shown on a Form whose Back command reaches
            // commandAction, and playing is cleared so this canvas is neither repainted nor
            // brought to the front.
            if (!Config.formVideo) {
              // video drawn directly on this canvas
              video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
              try {
                video.setDisplayLocation(2, 2);
                video.setDisplaySize(getWidth() - 4, getHeight() - 4);
              } catch (MediaException e) {
              }
            } else {
              // video shown as an item of a form
              Form form = new Form(fileName);
              Item videoItem = (Item) video.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
              videoItem.setLayout(Item.LAYOUT_CENTER);
              form.append(videoItem);
              form.addCommand(new Command(Config.text(4), Command.BACK, 2));
              form.setCommandListener(this);
              Config.setCurrent(form);
              this.playing = false;
              this.needsRedraw = false;
            }
          }
        }
        // volume control
        if (player != null) {
          volumeControl = (VolumeControl) player.getControl("VolumeControl");
        }
        // A background sound uses the level from the sound settings; a player screen reuses
        // volumeLevel, which is shared across instances.
        if (volumeControl != null) {
          if (!showScreen) {
            volumeControl.setLevel(Audio.volume);
          } else {
            volumeControl.setLevel(volumeLevel);
          }
        }
        // The playback clock starts before prefetch and start, so the displayed time includes
        // their delay.
        playStartMs = System.currentTimeMillis();
        // activating player canvas
        if (showScreen && playing && !backPressed) {
          Browser.canvas.playerActive = true;
          Config.setCurrent(Browser.canvas);
        }
        // A failed prefetch is ignored, because start prefetches by itself.
        try {
          player.prefetch();
        } catch (Exception e) {
        }
        if (player != null) {
          player.start();
        }
        // wait until the playback ends
        do {
          if (showScreen && playing && !videoMode && !backPressed) {
            Browser.canvas.repaint();
          }
          this.started = true;
          if (player == null
              || (player.getState() != Player.STARTED)
              && (player.getState() != Player.PREFETCHED || !paused)
              && (player.getState() != Player.CLOSED || !Config.closedMeansPlaying)) {
            break;
          }
          try {
            Thread.sleep(250L);
          } catch (Exception e) {
          }
        } while (true);
      } catch (Throwable e) {
        // a player left from a failed start is closed
        stopPlayer();
        // The error shows the first failure, then ">>", then the final one. Messages that mention
        // "unsupported" get two extra explanatory strings in front.
        String exMsg = Config.concat(
            prevErr,
            ">>",
            e.toString());
        if ((exMsg.toLowerCase().indexOf("unsupported") != -1)) {
          exMsg = Config.concat(
              Config.text(743),
              "\n",
              Config.text(745),
              exMsg);
        }
        Registry.showError(exMsg);
      }
    } finally {
      // started is set in every case, so code waiting for it never hangs after a failure.
      this.started = true;
      this.playing = false;
      // a sound stopped for the next one leaves that one's player shown
      if (this == Audio.currentSound) {
        Browser.canvas.playerActive = false;
      }
      // close input stream and connection
      Config.close(in);
      Config.close(connection);
      // A background sound is torn down here; for a player screen only FileUtil.mediaPlaying is
      // cleared.
      if (showScreen) {
        FileUtil.setMediaPlaying(false);
      } else {
        stopPlayer();
      }
      // reset loading semaphore
      if (this == Audio.currentSound) {
        MediaPlayerCanvas.loading = false;
      }
    }
    // continue with the next playlist entry
    if (playlist != null && !stopRequested && showScreen && Config.playlistEnabled) {
      Browser.canvas.resetView();
      Config.getNavigator().nextTrack();
    }
  }

  /**
   * Each check re-reads the state, so one call steps the player down from STARTED through
   * PREFETCHED and REALIZED to CLOSED. Where the config counts CLOSED as still playing, stop,
   * deallocate and close are issued once more. All exceptions are swallowed, so the field reset
   * below always happens.
   */
  public final synchronized void stopPlayer() {
    try {
      if (player != null) {
        if (player.getState() == Player.STARTED) {
          player.stop();
        }
        if (player.getState() == Player.PREFETCHED) {
          player.deallocate();
        }
        if (player.getState() == Player.REALIZED
            || player.getState() == Player.UNREALIZED) {
          player.close();
        }
        if (player.getState() == Player.CLOSED && Config.closedMeansPlaying) {
          player.stop();
          player.deallocate();
          player.close();
        }
      }
    } catch (Exception e) {
    }
    // reset loading semaphore
    if (this == Audio.currentSound) {
      MediaPlayerCanvas.loading = false;
    }
    this.player = null;
    this.playing = false;
    Browser.canvas.playerActive = false;
    // resumePosition -1 marks that no pause position is saved, so togglePause cannot resume a
    // player that was stopped.
    this.resumePosition = -1L;
    this.paused = false;
  }

  /**
   * Pausing saves the media time and stops the player, which leaves it PREFETCHED. Resuming needs
   * that state and a saved position. It restores the position and moves playStartMs so the timer
   * continues: after 30 s of play and a 10 s pause, playStartMs becomes now minus 30000. It
   * returns false when the player refuses, leaving no saved position.
   */
  private boolean togglePause() {
    if (!paused && player != null && player.getState() == Player.STARTED) {
      resumePosition = player.getMediaTime(); // freeze current position for later resume
      try {
        player.stop();
        pauseStartMs = System.currentTimeMillis(); // timer freeze
        pausedElapsed = pauseStartMs - playStartMs;
      } catch (Throwable e) {
        resumePosition = -1L;
        return false;
      }
      paused = true;
    } else if (paused && player != null && player.getState() == Player.PREFETCHED && resumePosition >= 0L) {
      paused = false;
      try {
        player.setMediaTime(resumePosition);
        playStartMs = System.currentTimeMillis() - pausedElapsed;
        player.start(); // continue from pause offset
      } catch (Throwable e) {
        resumePosition = -1L;
        return false;
      }
      resumePosition = -1L;
    }
    return true;
  }

  public final void playerUpdate(Player p, String event, Object eventData) {
    // keep the volume level changed by the device
    if (event.equals("volumeChanged") && volumeControl != null) {
      if (p != null) {
        volumeLevel = volumeControl.getLevel();
      }
    }
    // Stopping at end of media leaves the player null, which ends the polling loop in run.
    if (event.equals("endOfMedia")) {
      stopPlayer();
    }
  }

  /**
   * Leaves the player screen from the browser's menu as the soft keys do: close(false) keeps the
   * sound playing, close(true) also stops it and drops the playlist.
   */
  public static void close(boolean stop) {
    MediaPlayerCanvas p = Audio.currentSound;
    Browser.canvas.playerActive = false;
    if (Registry.isPlayerShown()) {
      Config.setCurrent(Browser.canvas);
      Browser.canvas.repaint();
    }
    if (stop) {
      MediaPlayerCanvas.stopRequested = true;
      MediaPlayerCanvas.playlist = null;
      Audio.currentSound = null;
      if (p != null) {
        p.stopPlayer();
      }
    }
    Browser.canvas.leavePlayer();
    if (p != null) {
      p.playing = false;
    }
    MediaPlayerCanvas.backPressed = !stop;
  }

  // Keeps the audio (or else the video) files of the list
  public static String[] filterMedia(String[] names, boolean audio) {
    // Keeps the order of names. An empty array gives an empty result; names must not be null.
    Vector vector = new Vector(names.length);
    for (int i = 0; i < names.length; i++) {
      if (audio && FileUtil.isAudio(names[i]) || !audio && FileUtil.isVideo(names[i])) {
        vector.addElement(names[i]);
      }
    }
    String[] result = new String[vector.size()];
    vector.copyInto(result);
    return result;
  }

  // Plays the configured tone, tone sequence or sound file
  public static void playSound(boolean primary) {
    // Only one sound plays at a time: any previous sound player is stopped first.
    if (Audio.currentSound != null) {
      Audio.currentSound.stopPlayer();
    }
    try {
      // Sound type 1 plays a single tone directly. Types 2 and 4 create a background player (flag
      // false), whose constructor starts its own playback thread. Other types play nothing.
      switch (Audio.soundType) {
        case 1: {
          // tone given as "note,duration"
          String tone = primary ? Audio.primaryTone : Audio.secondaryTone;
          // A tone string without a comma makes substring throw; the exception is swallowed and
          // nothing plays.
          int comma = tone.indexOf(',');
          Manager.playTone(Config.parseInt(tone.substring(0, comma), 90),
              Config.parseInt(tone.substring(comma + 1), 500), Audio.volume);
          return;
        }
        case 2: {
          String sequence = primary ? Audio.primarySequence : Audio.secondarySequence;
          Audio.currentSound = new MediaPlayerCanvas(Config.concat("seq://", sequence), false);
          return;
        }
        case 4: {
          String path = primary ? Audio.primaryFile : Audio.secondaryFile;
          Audio.currentSound = new MediaPlayerCanvas(
              path.startsWith("file:///") ? path : Config.concat("file:///", path), false);
          break;
        }
        default:
          break;
      }
    } catch (Exception e) {
    }
  }

  // Player screen
  public final void drawPlayer(Graphics g) {
    Registry.drawBackground(g, 0);
    // The panel starts a quarter of the way down and is five text lines plus 4 pixels high;
    // needsRedraw is consumed here, so only one paint does the full redraw.
    int offsetY = Registry.screenHeight >> 2;
    int fontHeight = Config.fontHeight(0);
    BrowserView.drawPanel(g, 5, offsetY, Registry.screenWidth - 10, fontHeight * 5 + 4, needsRedraw);
    needsRedraw = false;
    // title bar
    g.setColor(Config.colors[7]);
    // The increment shifts the title text one pixel below the title bar.
    g.fillRect(6, offsetY++, Registry.screenWidth - 12, fontHeight);
    g.setColor(Config.colors[9]);
    int titleY = offsetY + fontHeight;
    BrowserView.drawText(g, 0, Config.fitText(this.fileName, Registry.screenWidth - 14, true),
        Registry.screenWidth >> 1, titleY, Graphics.TOP | Graphics.HCENTER);
    // volume bars
    int baseline = titleY + (fontHeight << 2);
    // Bar k is 4k pixels high, and all bars share the same bottom line; a bar is filled when
    // volumeLevel / 20 reaches k. For example, a level of 60 fills bars 1 to 3.
    for (int k = 1; k <= 5; k++) {
      if (volumeLevel / 20 >= k) {
        Registry.fillGradient(g, 11, baseline - (k << 2) + 1, 10, k << 2,
            Config.colors[38], Config.colors[39]);
      }
      g.setColor(Config.colors[26]);
      g.drawRect(10, baseline - (k << 2), 10, k << 2);
      // bar area cached for pointer presses
      hitRegions[k] = new int[]{10, baseline - (k << 2), 10, k << 2};
    }
    g.setColor(Config.colors[9]);
    int timeY = titleY + fontHeight + fontHeight;
    // elapsed playing time
    String timeLabel = (player != null && player.getState() == Player.STARTED)
        ? Config.formatDuration(System.currentTimeMillis() - playStartMs)
        : ((player != null && player.getState() == Player.PREFETCHED) && paused)
        ? Config.concat("|| ", Config.formatDuration(pauseStartMs - playStartMs))
        : "--.--.--";
    BrowserView.drawText(g, 1, timeLabel, Registry.screenWidth >> 1, timeY,
        Graphics.TOP | Graphics.HCENTER);
    int labelWidth = Config.charsWidth(1, timeLabel.toCharArray());
    // clickable time label (pause/resume)
    hitRegions[0] = new int[]{
        (Registry.screenWidth >> 1) - (labelWidth >> 1),
        timeY, labelWidth, Config.fontHeight(1)};
    // position in playlist n/n
    if (MediaPlayerCanvas.playlist != null) {
      // The shared buffer is cleared before and after use. The position is shown 1-based, so index
      // 0 of 5 entries reads "1/5", and its x is held at 25 or more on narrow screens.
      counterBuffer.setLength(0);
      String playlistNav = counterBuffer.append(MediaPlayerCanvas.playlistIndex + 1).append(
          '/').append(MediaPlayerCanvas.playlist.length).toString();
      int navWidth = Config.charsWidth(1, playlistNav.toCharArray());
      BrowserView.drawText(g, 0, playlistNav,
          Config.max(Registry.screenWidth - 10 - navWidth, 25), timeY + fontHeight,
          Graphics.TOP | Graphics.LEFT);
      counterBuffer.setLength(0);
    }
    Browser.canvas.drawSoftKeys(g, softBarFromColor, softBarToColor, this.softBarTextColor);
  }

  // Color editor
  public MediaPlayerCanvas(int color, String title, TextInputBox textBox, BrowserView view) {
    // The editor shows the device command bar instead of full screen, because Save and Cancel are
    // real Commands.
    super();
    setFullScreenMode(false);
    addCommand(saveCommand = new Command(Config.text(0), Command.OK, 1));
    addCommand(cancelCommand = new Command(Config.text(1), Command.BACK, 1));
    setCommandListener(this);
    this.originalColor = color;
    // Both colors start equal; editing changes only rgbValue until it is saved.
    this.rgbValue = color;
    this.textBox = textBox;
    this.renderer = view;
    updateViewport();
    this.colorMode = true;
    this.imageMode = this.videoMode = this.playerMode = this.keyTestMode = false;
    this.setTitle(title);
    this.sliderRegions = new Object[3];
    this.channelValues = new int[3];
    updateRgbValues();
    // cellWidth becomes the widest hex digit plus 2 pixels of padding, so each of the six digits
    // gets a fixed cell and the selection bars line up.
    this.labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    this.fontHeight = labelFont.getHeight();
    this.cellWidth = 0;
    String hexDigits = "0123456789ABCDEF";
    for (int t = 0; t < hexDigits.length(); t++) {
      this.cellWidth = Config.max(labelFont.charWidth(hexDigits.charAt(t)),
          this.cellWidth);
    }
    this.cellWidth += 2; // offset = padding
  }

  /**
   * Each channel byte is multiplied by 100 so that drawSlider can take a percentage without
   * floating point; for example, red 0x80 becomes 12800.
   */
  private void updateRgbValues() {
    // sliders position calculations
    channelValues[0] = (rgbValue >> 16) & 0xff;
    channelValues[0] = channelValues[0] * 100;
    channelValues[1] = (rgbValue >> 8) & 0xff;
    channelValues[1] = channelValues[1] * 100;
    channelValues[2] = (rgbValue) & 0xff;
    channelValues[2] = channelValues[2] * 100;
  }

  private void drawSlider(Graphics g, int x, int y, int width, int height, int channel) {
    // The stored value divided by 255 gives a percentage from 0 to 100, and the filled width is
    // that share of width - 1. For example, 12800 / 255 = 50, so a 201-pixel slider fills 100
    // pixels.
    g.fillRect(x + 1, y, (channelValues[channel] / 255) * (width - 1) / 100, height);
    g.setColor(0);
    // slider border rectangle with shadow effect
    g.drawRect(x, y, width, height);
    g.setColor(13684944); // a slightly darker gray tone for shadow
    g.drawLine(x + 1, y + height + 1, x + width + 1, y + height + 1); // bottom border
    g.drawLine(x + width + 1, y + height + 1, x + width + 1, y + 1); // side border
  }

  /**
   * The player uses the size reported by the Registry; the other modes use the canvas size. Arrow
   * keys scroll one sixth of the view, and the image is re-centred.
   */
  private void updateViewport() {
    // screen size buffer measures and defaults
    viewWidth = playerMode ? Registry.screenWidth : getWidth();
    viewHeight = playerMode ? Registry.screenHeight : getHeight();
    pageStepX = viewWidth / 6;
    pageStepY = viewHeight / 6;
    scrollX = viewWidth >> 1;
    scrollY = viewHeight >> 1;
  }

  /**
   * When the platform knows no game action for a key, or rejects the code, the raw key code is
   * returned instead of 0, so callers always get a value to switch on.
   */
  public final int getGameAction(int keyCode) {
    int action = 0;
    try {
      action = super.getGameAction(keyCode);
    } catch (IllegalArgumentException e) {
    }
    if (action != 0) {
      return action;
    }
    return keyCode;
  }

  /**
   * Unknown key codes give the text "<unknown>" instead of an exception.
   */
  public final String getKeyName(int keyCode) {
    try {
      return super.getKeyName(keyCode);
    } catch (IllegalArgumentException e) {
      return "<unknown>";
    }
  }

  private void setKeyState(int keyCode) {
    // Clearing waitingForKey makes the key test screen show the details of this event.
    this.waitingForKey = false;
    this.lastKeyCode = keyCode;
    this.lastGameAction = getGameAction(keyCode);
    this.keyLabel = Browser.canvas.getKeyLabel(keyCode);
  }

  /**
   * Keys are handled unless this is a player or video screen while backPressed is set. key is the
   * browser's key mapping, and action is the action tested below: 1 up, 6 down, 2 left, 5 right, 8 or
   * -5 fire, -6 and -7 soft keys.
   */
  public final void keyPressed(int keyCode) {
    if (!playerMode && !videoMode || !backPressed) {
      Config.onUserActivity();
      int key = Browser.canvas.mapKey(keyCode);
      int action = Browser.canvas.mapAction(key);
      Browser.canvas.lastKeyTime = -1;
      if (imageMode) {
        handleImageKey(keyCode);
        return;
      } else if ((playerMode || videoMode) && (player != null || action == -6 || action == -7)) {
        if (player != null
            && (player.getState() == Player.STARTED
            || player.getState() == Player.PREFETCHED && paused
            || player.getState() == Player.CLOSED && Config.closedMeansPlaying)) {
          // up and down change the volume
          if (action == 1 && volumeControl != null) {
            volumeControl.setMute(false);
            // The volume moves in steps of 20 and stays between 0 and 100. At 80, up gives 100; at
            // 100, up does nothing; at 20, down gives 0 and the lowest bar goes empty.
            if (volumeLevel <= 80) {
              volumeLevel = volumeLevel + 20;
              volumeControl.setLevel(volumeLevel);
            }
          } else if (action == 6 && volumeControl != null) {
            volumeControl.setMute(false);
            if (volumeLevel >= 20) {
              volumeLevel = volumeLevel - 20;
              volumeControl.setLevel(volumeLevel);
            }
          }
          // fire pauses or resumes
          else if (action == 8 || action == -5) {
            togglePause();
          }
          // left: playlist backward
          else if (action == 2) {
            Config.getNavigator().previousTrack();
          }
          // right: playlist forward
          else if (action == 5) {
            Config.getNavigator().nextTrack();
          }
          Registry.repaintPlayer();
        }
        // soft keys leave the player
        if (action == -6 || action == -7) {
          // In the audio player, the left soft key leaves the screen but keeps the sound playing
          // and sets backPressed; the right soft key also stops playback and drops the playlist. A
          // video player always stops.
          if (!videoMode) {
            Browser.canvas.playerActive = false;
            if (Registry.isPlayerShown()) {
              Config.setCurrent(Browser.canvas);
              Browser.canvas.repaint();
            }
            // right soft key stops the playback
            if (action == -7) {
              MediaPlayerCanvas.stopRequested = true;
              MediaPlayerCanvas.playlist = null;
              stopPlayer();
            }
            Browser.canvas.leavePlayer();
            this.playing = false;
            MediaPlayerCanvas.backPressed = action == -6;
            Config.freeMemory();
            return;
          } else {
            MediaPlayerCanvas.stopRequested = true;
            MediaPlayerCanvas.playlist = null;
            stopPlayer();
            if (Registry.isPlayerShown()) {
              Config.setCurrent(Browser.canvas);
              Browser.canvas.repaint();
              return;
            }
          }
        }
      } else if (colorMode) {
        // left and right select the hex digit, up and down change it
        if (action == 5 || action == 2) {
          // Adding 6 before the modulo keeps the index positive: left from digit 0 gives (0 - 1 +
          // 6) % 6 = 5.
          selectedDigit = (selectedDigit + (action == 5 ? 1 : -1) + 6) % 6;
        } else if (action == 6 || action == 1) {
          // Digit n covers bits 20 - 4n to 23 - 4n. For example, digit 0 uses step 0x100000 and
          // mask 0xF00000. The sum is masked again, so a digit wraps within itself: F + 1 gives 0,
          // 0 - 1 gives F, and the other digits never change.
          int amount = (1 << 20) >> (selectedDigit << 2);
          int mask = (15 << 20) >> (selectedDigit << 2);
          int step = amount;
          if (action == 6) {
            step = -amount;
          }
          rgbValue = rgbValue & ~mask | ((rgbValue & mask) + step) & mask;
        }
        this.repaint();
        return;
      } else if (keyTestMode) {
        // In the key test, key code 48 leaves the screen; every other key is recorded and shown.
        if (keyCode == 48) { // key 0 quits
          Config.setCurrent(Browser.canvas);
          return;
        }
        lastEvent = "pressed";
        setKeyState(keyCode);
        this.repaint();
      }
    }
  }

  public final void keyReleased(int keyCode) {
    if (keyTestMode) {
      lastEvent = "released";
      setKeyState(keyCode);
      this.repaint();
      return;
    }
    // When soft keys arrive as pointer events, releasing key code 112 or 113 acts as a left soft
    // key press.
    Browser.canvas.lastKeyTime = -1;
    if (Registry.softKeysByPointer && this.hasPointerEvents()) {
      if (keyCode == 112 || keyCode == 113) {
        keyPressed(-6);
      }
    }
  }

  /**
   * Repeats are only recorded by the key test screen; the other modes ignore them.
   */
  public final void keyRepeated(int keyCode) {
    if (keyTestMode) {
      lastEvent = "repeated";
      setKeyState(keyCode);
      this.repaint();
    }
  }

  public final void pointerPressed(int x, int y) {
    // Player coordinates are translated through the Registry, because the player is drawn in
    // Registry screen space; the other modes use raw coordinates.
    int px = playerMode ? Registry.toScreenX(x, y) : x;
    int py = playerMode ? Registry.toScreenY(x, y) : y;
    Object command;
    // Taps on the browser's soft-key commands become the same key presses as the keys. Handling
    // then continues, so the same tap may also hit a region below.
    if ((imageMode || playerMode) && (command = Browser.canvas.commandAt(px, py)) instanceof Command) {
      if (command == Registry.commands[Registry.leftCommand]) {
        keyPressed(-6);
      } else if (command == Registry.commands[Registry.fireCommand]) {
        keyPressed(8);
      } else if (command == Registry.commands[Registry.rightCommand]) {
        keyPressed(-7);
      }
    }
    pressX = px;
    pressY = py;
    pointerX = px;
    pointerY = py;
    if (keyTestMode) {
      waitingForKey = false;
      repaint();
    }
    if (colorMode) {
      // set the tapped slider to the pointer position
      int channel = 0;
      // Finds the slider under the point. The first tap captures it, and later drag events only
      // move that same slider.
      while (channel < 3) {
        if (!Config.contains(px, py, (int[]) sliderRegions[channel])) {
          channel++;
          continue;
        }
        if (activeChannel == -1 || activeChannel == channel) {
          int[] region = (int[]) sliderRegions[channel];
          activeChannel = channel;
          // The position becomes a channel value times 100: on a 200-pixel slider, 100 pixels in
          // gives 100 * 25500 / 200 = 12750, which is 127 after division by 100.
          channelValues[channel] = (px - region[0]) * 255 * 100 / region[2];
          // Subtraction binds tighter than the shifts and ORs, so 16777216 is taken from the blue
          // byte alone, which sets the top eight bits: blue 0x40 gives 0xFF000040 before red and
          // green are ORed in.
          rgbValue = channelValues[0] / 100 << 16 | channelValues[1] / 100 << 8 | channelValues[2] / 100 - 16777216;
          repaint();
          return;
        }
        break;
      }
      return;
    }
    // A length of 6 shows that the regions belong to the media player; they are only usable after
    // drawPlayer has filled them.
    if (playerMode && hitRegions != null && hitRegions.length == 6) {
      // time label toggles the pause
      if (Config.contains(px, py, (int[]) hitRegions[0])) {
        keyPressed(8);
        return;
      }
      // volume bars set the level, the lowest one mutes again when tapped twice
      for (int bar = 1; this.volumeControl != null && bar <= 5; bar++) {
        if (Config.contains(px, py, (int[]) hitRegions[bar])) {
          int level = bar * 20;
          // Tapping the lowest bar while the level is already 20 mutes to 0; any other bar sets
          // its own level, with bar k giving k * 20.
          if (volumeLevel == level && level == 20) {
            volumeLevel = 0;
            volumeControl.setLevel(0);
            return;
          }
          this.volumeControl.setLevel(volumeLevel = bar * 20);
          return;
        }
      }
    }
    // Dragging and double taps apply only to the image viewer and the key test.
    if (!imageMode && !keyTestMode) {
      return;
    }
    if (!dragging) {
      lastPointerX = px;
      lastPointerY = py;
      dragging = true;
    }
    // double tap detection
    if (clickCount++ == 0) {
      Browser.canvas.pendingTask = new CommandTask(Browser.canvas, 46, 0);
      Browser.canvas.pendingTask.target = this;
      Browser.canvas.timer.schedule(Browser.canvas.pendingTask, 1000L);
      return;
    }
    if (clickCount == 2) {
      if (keyTestMode) {
        Config.setCurrent(Browser.canvas);
      } else {
        handleImageKey(42);
      }
      clickCount = 0;
      Browser.canvas.cancelPendingTask();
    }
  }

  public final void pointerReleased(int x, int y) {
    int px = playerMode ? Registry.toScreenX(x, y) : x;
    int py = playerMode ? Registry.toScreenY(x, y) : y;
    // Releasing the pointer frees the captured slider and ends an image drag.
    activeChannel = -1;
    dragging = false;
    pointerX = px;
    pointerY = py;
    if (keyTestMode) {
      repaint();
    }
  }

  public final void pointerDragged(int x, int y) {
    int px = playerMode ? Registry.toScreenX(x, y) : x;
    int py = playerMode ? Registry.toScreenY(x, y) : y;
    pointerX = px;
    pointerY = py;
    if (keyTestMode) {
      repaint();
      return;
    }
    // The editor never uses screen translation, so passing the point back to pointerPressed cannot
    // convert it twice.
    if (colorMode) {
      if (activeChannel != -1) {
        pointerPressed(px, py);
      }
      return;
    }
    // image dragging
    if (dragging) {
      if (lastPointerX > px && viewWidth < imageWidth) {
        scrollHorizontal(-(lastPointerX - px));
      } else if (px > lastPointerX && viewWidth < imageWidth) {
        scrollHorizontal(px - lastPointerX);
      }
      if (lastPointerY > py && viewHeight < imageHeight) {
        scrollVertical(-(lastPointerY - py));
      } else if (py > lastPointerY && viewHeight < imageHeight) {
        scrollVertical(py - lastPointerY);
      }
      lastPointerX = px;
      lastPointerY = py;
      repaint();
    }
  }

  public final void paint(Graphics g) {
    // The full-screen switch that was put off in the constructor happens here, on the first paint.
    if (fullScreenPending && (imageMode || videoMode)) {
      setFullScreenMode(true);
    }
    try {
      if (imageMode) {
        // The viewport is measured once, on the first paint, when the canvas has its real size.
        if (!layoutDone) {
          updateViewport();
          layoutDone = true;
        }
        if (image != null) {
          g.setColor(15658734);
          g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
          // Anchor 3 centres the image on (scrollX, scrollY), which is what the scroll limits
          // assume.
          g.drawImage(image, scrollX, scrollY, 3);
        }
      } else if (playerMode && !videoMode) {
        // For the audio player this canvas only triggers the Registry repaint of the player
        // screen. When playback has ended, it hands the display back to the browser instead.
        if (this.playing) {
          Registry.repaintPlayer();
        } else {
          Browser.canvas.playerActive = false;
          Config.freeMemory();
          Config.setCurrent(Browser.canvas);
        }
      } else if (videoMode) {
        if (this.playing) {
          // For video, the background is cleared once, and then playing is cleared so that later
          // paints leave the video surface alone.
          if (needsRedraw) {
            g.setColor(15658734);
            g.fillRect(0, 0, viewWidth, viewHeight);
          }
          this.playing = false;
        }
      } else if (colorMode) {
        // The top fifth of the height holds two boxes: the old color on the left and the new one
        // on the right. Each value is printed in the inverse of its color so it stays readable.
        // hexX centres the six digit cells.
        int boxHeight = (viewHeight = getHeight()) / 5;
        int hexX = viewWidth - 6 * cellWidth >> 1;
        int half = viewWidth >> 1;
        int boxWidth = half - 2;
        g.setColor(15658734);
        g.fillRect(0, 0, viewWidth, viewHeight);
        // old color
        g.setColor(originalColor);
        g.fillRect(2, 3, boxWidth - 3, boxHeight - 3);
        g.setColor(0);
        g.drawRect(0, 1, boxWidth, boxHeight);
        g.setColor(~originalColor);
        String oldHex = Config.toHex(originalColor);
        int stringWidth = labelFont.stringWidth(oldHex);
        g.drawString(oldHex, (Config.absOf(boxWidth - stringWidth) >> 1) + (stringWidth >> 1), 1 + (boxHeight >> 1), 17);
        // new color
        g.setColor(rgbValue);
        g.fillRect(half + 3, 3, boxWidth - 3, boxHeight - 3);
        g.setColor(0);
        g.drawRect(half + 1, 1, boxWidth, boxHeight);
        int sliderY = boxHeight + (fontHeight >> 1);
        // The slider values are recomputed from rgbValue on every paint, so changes made with the
        // keys show at once. Each slider's region is saved for pointer hits.
        updateRgbValues();
        int sliderX = 4 + cellWidth;
        int sliderWidth = viewWidth - 4 - 4 - cellWidth;
        int sliderHeight = fontHeight - 2;
        g.setColor(16711680);
        g.drawString("R", 2, sliderY, 20);
        drawSlider(g, sliderX, sliderY, sliderWidth, sliderHeight, 0);
        sliderRegions[0] = new int[]{sliderX, sliderY, sliderWidth, sliderHeight};
        g.setColor(65280);
        int greenY = sliderY + fontHeight;
        g.drawString("G", 2, greenY, 20);
        drawSlider(g, sliderX, greenY, sliderWidth, sliderHeight, 1);
        sliderRegions[1] = new int[]{sliderX, greenY, sliderWidth, sliderHeight};
        g.setColor(255);
        int blueY = greenY + fontHeight;
        g.drawString("B", 2, blueY, 20);
        drawSlider(g, sliderX, blueY, sliderWidth, sliderHeight, 2);
        sliderRegions[2] = new int[]{sliderX, blueY, sliderWidth, sliderHeight};
        // hex digits, the selected one underlined and overlined
        String hex = Config.toHex(rgbValue);
        int hexY = blueY + fontHeight;
        // The hex row moves down one more line when that still leaves room above the bottom.
        if (hexY + fontHeight + (fontHeight >> 1) < viewHeight - fontHeight) {
          hexY += fontHeight;
        }
        for (int digit = 0; digit < hex.length(); digit++) {
          // Digits 0 and 1 are drawn in red, 2 and 3 in green, and 4 and 5 in blue; the selected
          // digit gets bars above and below it.
          int digitColor = digit >= 2 ? digit >= 4 ? 255 : 65280 : 16711680;
          g.setColor(digitColor);
          g.drawSubstring(hex, digit, 1, hexX + digit * cellWidth, hexY + 4, 20);
          if (digit == selectedDigit) {
            g.setColor(digitColor);
            g.fillRect(hexX + digit * cellWidth, hexY + 1, cellWidth - 2, 2);
            g.fillRect(hexX + digit * cellWidth, hexY + fontHeight + (fontHeight >> 1), cellWidth - 2, 2);
          }
        }
      } else if (keyTestMode) {
        g.setColor(15658734);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.setFont(infoFont);
        int height = infoFont.getHeight();
        g.drawString(Config.concat("Press any key ", hasPointerEvents() ? "or tap on screen" : "", "..."),
            5, 5, 20);
        int y = 5 + (height + 5);
        // The details appear only after the first event; before that, only the instructions are
        // drawn.
        if (!waitingForKey) {
          g.drawString(Config.concat("Keycode: ", String.valueOf(lastKeyCode)), 5, y, 20);
          y += height;
          g.drawString(Config.concat("Label: ", keyLabel), 5, y, 20);
          y += height;
          g.drawString(Config.concat("Action: ", String.valueOf(lastGameAction)), 5, y, 20);
          y += height + 5;
          g.drawString(Config.concat("Event: ", lastEvent), 5, y, 20);
          y += height + 10;
          if (hasPointerEvents()) {
            g.drawString(Config.concat(String.valueOf(pressX), ";", String.valueOf(pressY), " : ",
                String.valueOf(pointerX), ";", String.valueOf(pointerY)), 5, y, 20);
          } else {
            g.drawString("-no pointer events...", 5, y, 20);
          }
        }
        g.drawString(Config.concat("Press 0 ", hasPointerEvents() ? "or double tap " : "", "to quit."), 5,
            y + (height + 5), 20);
      }
      // Once the full-screen switch has taken effect, the viewport is measured again for the
      // larger canvas and a second paint follows. Errors in any mode are swallowed so that
      // painting never throws.
      if (fullScreenPending) {
        fullScreenPending = false;
        updateViewport();
        repaint();
      }
    } catch (Throwable e) {
    }
  }

  // Operations Handler
  public final void commandAction(Command c, Displayable d) {
    // On a video Form, any command (its only one is Back) acts like the left soft key.
    if (videoMode) {
      keyPressed(-6);
    } else {
      // Without a text box to return to, Save stores rgbValue in the custom color table; an index
      // past the end of that table stores it as the extra color, masked to 24 bits. The view then
      // reflows. Save does nothing while selectedIndex is -1.
      if (textBox == null) {
        if (c == cancelCommand) {
          Config.setCurrent(Browser.canvas);
          return;
        } else if (c == saveCommand) {
          if (selectedIndex != -1) {
            // an index beyond the color table selects the extra color
            if (selectedIndex < Config.customColors.length) {
              Config.customColors[selectedIndex] = rgbValue;
            } else {
              Config.extraColor = rgbValue & 16777215;
            }
            Config.setCurrent(Browser.canvas);
            renderer.reloading = true;
            renderer.refresh();
            return;
          }
        }
      } else {
        // With a text box, Save writes the color back: as a decimal 24-bit number for a numeric
        // field (constraint 2), otherwise as "#" and hex. Both Save and Cancel return to the text
        // box, and other commands are ignored.
        if (c != cancelCommand) {
          if (c != saveCommand) {
            return;
          }
          if (textBox.getConstraints() == TextField.NUMERIC) { // numeric input
            textBox.setValue(String.valueOf(rgbValue & 16777215), Config.inputMode);
          } else {
            textBox.setValue(
                Config.concat("#",
                    Config.toHex(rgbValue)),
                Config.inputMode);
          }
        }
        Config.setCurrent(textBox);
      }
    }
  }

  public static void initStatics() {
    // The volume starts at 20, one bar, and the lock is created here, before any instance can wait
    // on it.
    volumeLevel = 20;
    lock = new Object();
  }

}
