/*
 * Drives a homescreen widget with three pages: a profile page, a carousel of feed items and a
 * message counter. Each page is painted by a frame-by-frame state machine that plays intro
 * animations and then consumes queued navigation keys. Keys enter through keyPressed into the
 * synchronized handleKey, which switches standby, queues navigation codes in pendingKeys for the
 * painters, or starts a CallThread carrying a command name. Content-handler invocations are
 * dispatched by handleMessage, which updates loginConfig, sessionConfig, userData and itemList,
 * saves them through dispatcher and calls refreshState to recompute appStatus, start the network
 * thread or run an upgrade. userData and itemList also serve as locks shared by the painters and
 * these updates, and startApp must run first to build the strings, message box, canvas and handler
 * server.
 */
package com.sonyericsson.kx;

import com.sonyericsson.homescreen.Homescreen;
import com.sonyericsson.homescreen.HomescreenMIDlet;
import com.sonyericsson.homescreen.KeyListener;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.KxUpgrader;
import unnamed.ScrollingText;
import unnamed.EmoticonTextItem;

/**
 * Registered as the homescreen key listener, the content-handler request listener and the message
 * box's command listener, so three callback sources change the same fields.
 */
public class KxHSMIDlet extends HomescreenMIDlet implements KeyListener, RequestListener, CommandListener 
{
    /**
     * Key code the soft-key labels treat as the centre key; startApp keeps 70 on platforms whose
     * version starts with JP-8.4 and uses 71 otherwise, while handleKey accepts both codes
     * regardless.
     */
    int menuKeyCode = 70;
    /**
     * Localised texts loaded in startApp; indexes up to 20 are read, so the file must provide at
     * least 21 entries before any page or soft key is drawn.
     */
    String strings[];
    public java.util.Vector alertQueue = new java.util.Vector();
    public java.util.Vector requestQueue = new java.util.Vector();
    public java.util.Vector eventQueue = new java.util.Vector();
    public java.util.Vector messageQueue = new java.util.Vector();
    public java.util.Vector notifyQueue = new java.util.Vector();
    public java.util.Vector logQueue = new java.util.Vector();
    /**
     * A single Transition is shared by every page and sprite, so each restart resets the timing
     * for whichever animation runs next.
     */
    private Transition transition = new Transition();


	// main screen and submenu
	int menuState = 0;
	Thumbnail userData = new Thumbnail();
	/**
	 * Step of paintMainPage: 0 builds the avatar sprite, 1 animates it in, 2 starts the subtitle,
	 * 3 animates it and 4 draws the finished page; setting it back to 0 replays the intro.
	 */
	int mainState = 0;
	private AnimatedSprite currentSprite = null;
	AnimatedSprite spriteSubTitleMenu = null;
	AnimatedSprite spriteListTitleMenu = null;
	//main menu page item and sprite item.
	java.util.Vector vecMainMenuItem = new java.util.Vector();
	java.util.Vector vecMainMenuSpriteItem = new java.util.Vector();
	java.util.Vector vecListMenuSpriteItem = new java.util.Vector();
	Font fontMiddleMenu = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,Font.SIZE_SMALL);
	Font fontListMenu = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,Font.SIZE_SMALL);
	private Font fontListBtnMenu = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,Font.SIZE_LARGE);
	/**
	 * Scrolling text items for the profile status and the current feed item; setting one to null
	 * makes the painter rebuild it.
	 */
	private ScrollingText siBigWhiteText = null, siSmallText = null;
	private TextBox messageBox;
	private Command okCommand; 
	private Command cancelCommand;
	
    // List screen
	int listState = 0;
	/**
	 * Step of paintListPage (see the cases there); every state from 3 on returns to 0 when
	 * sessionReset is set.
	 */
	int listItemState = 0;
	/**
	 * Index into itemList.entries of the centred item; it wraps in states 10 and 13 and is reset
	 * to 0 whenever the list is empty.
	 */
	private int selectedIndex = 0;
	/**
	 * Together with networkEnabled, makes the pages draw the spinner over their normal content.
	 */
	boolean updating = false;
	/**
	 * Set by handleMessage when the session user changes and the entries are cleared; the list
	 * painter drops back to state 0, which clears it again.
	 */
	public boolean sessionReset = false;

	// data image
	public Image defaultAvatar;
	Image imgVectorIcon;
	Image imgPhotoIcon; 
	Image imgExtraIcon;
	Image imgStatusIcon;
	Image imgBirthdayIcon;
	
	// loading image
	Image imgCenterLoading;
	/**
	 * Frame of the loading strip, kept in 0..7 by decrementing and masking with 7: from 0 it
	 * becomes -1 & 7 = 7, so frames run 7, 6, ..., 0 and repeat.
	 */
	private int spinnerFrame = 0;

	// side menu and page images
	Image backgroundImage;
	Image iconImage;
	Image arrowImage;
	Image bubbleImage;
	Image messageImage;
	Image imgMessageIcon;
	
	/**
	 * Five carousel slots from far left to far right; updateSpriteImages fills them with the icons
	 * of the items at offsets -2..+2 from the selection.
	 */
	AnimatedSprite leftLogoSprite;
    AnimatedSprite leftLoadingSprite;
    AnimatedSprite centerImageSprite;
    AnimatedSprite rightLoadingSprite;
    AnimatedSprite rightLogoSprite;
    
    //the progress item.
    PixelProgress leftProgress;
    /**
     * Extra items that slide in or out at the edges during a carousel step; updateProgressImages
     * chooses their images.
     */
    PixelProgress rightProgress;
    
    // movement paths of the progress items
	Vector progressPathOut;
	/**
	 * Frame lists passed to setFrames; the list a sprite holds decides which motion the next
	 * renderTimed call plays.
	 */
	Vector progressPathIn;
	// movement paths when moving to the next item
	Vector nextPathLeft;
	Vector nextPathCenter;
	Vector nextPathRight;
	Vector nextPathFarRight;
	// movement paths when moving to the previous item
	Vector prevPathFarLeft;
	Vector prevPathLeft;
	Vector prevPathCenter;
	Vector prevPathRight;
	// resting positions of the list sprites
	Vector restPathFarLeft;
	Vector restPathLeft;
	Vector restPathCenter;
	Vector restPathRight;
	Vector restPathFarRight;

    /**
     * Navigation key codes stored as decimal strings by handleKey; the list painter takes one only
     * in state 7, so keys pressed during an animation wait until it finishes.
     */
    public Vector pendingKeys = new Vector();
    long lastKeyTime = 0;
    /**
     * Set while the status text box is open; destroyApp then turns a conditional destroy into a
     * return to standby.
     */
    boolean exitPending = false;
    int standbyTimer = 0;

    // network vaule.
    private boolean started = false;
	public MainCanvas mainCanvas;
	Display display;
	public Homescreen homescreen;
	
	//check is standby 
	public boolean standby;
	private ContentHandlerServer handlerServer;
	LoginInfo loginConfig;
	TextEntry sessionConfig;
	Records itemList;
	/**
	 * Icon bytes keyed by icon URL, filled from the cache and decoded by prepareItems.
	 */
	Hashtable imageCache;

	// network proccess and status.
	int appStatus;
	boolean networkEnabled;
	NetworkThread networkThread;
	/**
	 * Worker that reads and writes the cache and receives login and session objects through its
	 * queue.
	 */
	CacheWorker dispatcher;

	private FileLogger logger;
	/**
	 * Set to this in startApp; prepareItems and the key and command handlers read it, so they
	 * depend on startApp having run.
	 */
	private KxHSMIDlet instance;
	private Image menuImg;
	
	/**
	 * Set to 3 whenever a new status is submitted.
	 */
	int pendingAction;
	/**
	 * While true, the soft keys show confirm and cancel labels, the centre key resubmits
	 * newStatus, and keys 3 and 7 restore savedStatus.
	 */
	boolean statusUpdateMode;
	/**
	 * Status and time in effect before the last submission, put back by keys 3 and 7 in
	 * statusUpdateMode.
	 */
	private String savedStatus;
	private String savedTime;
	private String newStatus;
	/**
	 * Raised by the REFRESH command at the same time as itemList.timestamp is zeroed.
	 */
	public boolean forceRefresh;

	/**
	 * Paints one frame of the profile page while holding userData. During an upgrade it only
	 * advances the spinner and sleeps 80 ms to pace frames. Otherwise it runs the mainState
	 * machine, where a true result from renderTimed moves the state on.
	 */
	final void paintMainPage(Graphics graphics) {
		synchronized (userData) {
			if (appStatus == 3) {
				spinnerFrame--;
				spinnerFrame &= 7;
				// The loading image is a horizontal strip of 36-pixel frames; clipping to a 36x36
				// box at x=103 and shifting the image left by 36*frame shows one frame. For frame
				// 7 the image starts at 103-252=-149, so strip columns 252..287 fall inside the
				// box; anchor 20 is TOP|LEFT.
				graphics.setClip(103, 149, 36, 36);
				graphics.drawImage(imgCenterLoading, 103 - 36 * spinnerFrame, 149, 20);
				try {
					Thread.sleep(80L);
				} catch (Exception e) {
				}
				return;
			}
			// Resets the clip after the spinner branch so the page can draw across the full
			// 240x280 area.
			graphics.setClip(0, 0, 240, 280);
			if (standby) {
				return;
			}
			switch (mainState) {
			case 0:
				// Without downloaded avatar bytes the default avatar is used, and usingDefault
				// records which image is on screen.
				if (userData.avatarData == null) {
					currentSprite = new AnimatedSprite(Utils.makeAvatar(defaultAvatar), 18, 40, 0, false);
					userData.usingDefault = true;
				} else {
					currentSprite = new AnimatedSprite(Utils.makeAvatar(userData.avatarImage), 18, 40, 0, false);
					userData.usingDefault = false;
				}
				siBigWhiteText = null;
				currentSprite.setFrames(vecMainMenuItem);
				transition.duration = 400L;
				transition.restart(3, null);
				// Calling renderTimed right after restart draws the first frame in this same call;
				// a transition that already reports done skips state 1.
				if (transition.renderTimed(currentSprite, graphics, 0)) {
					mainState = 2;
					break;
				}
				mainState = 1;
				break;
			case 1:
				if (transition.renderTimed(currentSprite, graphics, 0)) {
					mainState = 2;
				}
				break;
			case 2:
				currentSprite.draw(graphics, 20L, 20L, 0);
				// A null or empty name skips the subtitle animation and the whole text block, so
				// only the avatar is shown.
				if (userData.name != null && userData.name.length() != 0) {
					spriteSubTitleMenu.setFrames(vecMainMenuSpriteItem);
					transition.duration = 350L;
					transition.restart(3, null);
					if (transition.renderTimed(spriteSubTitleMenu, graphics, 0)) {
						mainState = 4;
						break;
					}
					mainState = 3;
					break;
				}
				mainState = 4;
				break;
			case 3:
				currentSprite.draw(graphics, 20L, 20L, 0);
				if (transition.renderTimed(spriteSubTitleMenu, graphics, 0)) {
					mainState = 4;
				}
				break;
			case 4:
				currentSprite.draw(graphics, 20L, 20L, 0);
				if (userData.name != null && userData.name.length() != 0) {
					spriteSubTitleMenu.draw(graphics, 20L, 20L, 0);
					graphics.setColor(815405);
					graphics.setFont(fontMiddleMenu);
					int end;
					// Names wider than 162 pixels, or containing a line break, are cut to what
					// fits in 144 pixels and get an ellipsis; shorter names are drawn up to any
					// line break.
					if ((end = fitChars(userData.name, fontMiddleMenu, 162)) < userData.name.length()) {
						int cut = fitChars(userData.name, fontMiddleMenu, 144);
						graphics.drawString(userData.name.substring(0, cut) + "...", 40, 58, 0);
					} else {
						graphics.drawString(userData.name.substring(0, end), 40, 58, 0);
					}
					graphics.setColor(741840);
					// The scrolling status item is rebuilt only when the status text changes, so
					// its scroll position survives between frames.
					if (siBigWhiteText == null || siBigWhiteText.text.compareTo(userData.status) != 0) {
						siBigWhiteText = new EmoticonTextItem(0, true, userData.status, 58,
								58 + fontMiddleMenu.getHeight() + 1, 153, fontMiddleMenu.getHeight() << 1,
								fontListMenu, 0, 0, 1, 100);
					}
					siBigWhiteText.paint(graphics);
					// The time is right-aligned at x=208 (anchor 24 is TOP|RIGHT), two list-font
					// lines below the name row.
					DateStamp time = new DateStamp(userData.time);
					graphics.setColor(8422021);
					graphics.drawString(time.toString(), 208,
							74 + fontListMenu.getHeight() + fontListMenu.getHeight() + 2, 24);
					graphics.drawImage(imgStatusIcon, 40, 78, 0);
				}
				break;
			default:
				break;
			}
			// Removes the oldest queued navigation key each frame; this page does not act on it.
			if (pendingKeys.size() > 0) {
				Integer.parseInt((String) pendingKeys.elementAt(0));
				pendingKeys.removeElementAt(0);
			}
			// Network spinner drawn over the finished page; unlike the upgrade branch, this one
			// does not sleep.
			if (updating && networkEnabled && !standby) {
				spinnerFrame--;
				spinnerFrame &= 7;
				graphics.setClip(103, 149, 36, 36);
				graphics.drawImage(imgCenterLoading, 103 - 36 * spinnerFrame, 149, 20);
			}
		}
	}

	/**
	 * Paints one frame of the message page, with the same upgrade-spinner and standby early
	 * returns as paintMainPage, then runs listState (0 starts the title animation, 1 runs it, 2
	 * draws the page). State 2 shows either the unread total with its suffix text, in a different
	 * colour for zero and non-zero, or the prompt strings[14] while statusUpdateMode is set.
	 */
	final void paintMessagePage(Graphics graphics) {
		if (appStatus == 3) {
			spinnerFrame--;
			spinnerFrame &= 7;
			graphics.setClip(103, 149, 36, 36);
			graphics.drawImage(imgCenterLoading, 103 - 36 * spinnerFrame, 149, 20);
			try {
				Thread.sleep(80L);
				return;
			} catch (Exception e) {
				return;
			}
		}
		graphics.setClip(0, 0, 240, 280);
		if (standby) {
			return;
		}
		synchronized (userData) {
			switch (listState) {
			case 0:
				spriteListTitleMenu.setFrames(vecListMenuSpriteItem);
				transition.duration = 400L;
				transition.restart(3, null);
				if (transition.renderTimed(spriteListTitleMenu, graphics, 0)) {
					listState = 2;
					break;
				}
				listState = 1;
				break;
			case 1:
				if (transition.renderTimed(spriteListTitleMenu, graphics, 0)) {
					listState = 2;
				}
				break;
			case 2:
				spriteListTitleMenu.draw(graphics, 20L, 20L, 0);
				if (!statusUpdateMode) {
					graphics.drawImage(imgMessageIcon, 68, 160, 0);
					if (userData.messageTotal == 0) {
						graphics.setColor(0);
					} else {
						graphics.setColor(16711680);
					}
					// Example: messageTotal 3 draws "3" followed by strings[13], centred at x=137
					// (anchor 17 is TOP|HCENTER).
					String count = "" + userData.messageTotal;
					String label = count + strings[13];
					graphics.setFont(fontListMenu);
					graphics.drawString(label, 137, 163, 17);
					break;
				}
				graphics.setColor(16711680);
				graphics.setFont(fontListMenu);
				graphics.drawString(strings[14], 74, 163, 0);
				break;
			default:
				break;
			}
			if (pendingKeys.size() > 0) {
				Integer.parseInt((String) pendingKeys.elementAt(0));
				pendingKeys.removeElementAt(0);
			}
			if (updating && networkEnabled && !standby) {
				spinnerFrame--;
				spinnerFrame &= 7;
				// Same spinner as the other pages, drawn 3 pixels lower with a taller clip.
				graphics.setClip(103, 149, 36, 39);
				graphics.drawImage(imgCenterLoading, 103 - 36 * spinnerFrame, 152, 20);
			}
		}
	}

	/**
	 * Chooses the images of the two edge items that slide during a step. Forward: left shows the
	 * item two back and right the item three ahead. Backward: left shows three back and right two
	 * ahead. Any missing link in the chain gives a null image, so a short, unwrapped list shows
	 * empty slots.
	 */
	private void updateProgressImages(int index, boolean forward) {
		NewsItem item = (NewsItem) itemList.entries.elementAt(index);
		if (forward) {
			if (item.prev != null && item.prev.prev != null) {
				leftProgress.prepareSource(item.prev.prev.icon);
			} else {
				leftProgress.prepareSource((Image) null);
			}
			if (item.next != null && item.next.next != null && item.next.next.next != null) {
				rightProgress.prepareSource(item.next.next.next.icon);
				return;
			}
			rightProgress.prepareSource((Image) null);
			return;
		}
		if (item.prev != null && item.prev.prev != null && item.prev.prev.prev != null) {
			leftProgress.prepareSource(item.prev.prev.prev.icon);
		} else {
			leftProgress.prepareSource((Image) null);
		}
		if (item.next != null && item.next.next != null) {
			rightProgress.prepareSource(item.next.next.icon);
			return;
		}
		rightProgress.prepareSource((Image) null);
	}

	/**
	 * Puts all five slots back on their resting paths, then fills them with icons by following
	 * prev/next links from the item at index. An index outside the list blanks every slot. With
	 * three items and index 0 there is no wrap, so both left slots are blank.
	 */
	private void updateSpriteImages(int index) {
		leftLogoSprite.setFrames(restPathFarLeft);
		leftLoadingSprite.setFrames(restPathLeft);
		centerImageSprite.setFrames(restPathCenter);
		rightLoadingSprite.setFrames(restPathRight);
		rightLogoSprite.setFrames(restPathFarRight);
		if (index < 0 || index >= itemList.entries.size()) {
			leftLogoSprite.setImage((Image) null);
			leftLoadingSprite.setImage((Image) null);
			centerImageSprite.setImage((Image) null);
			rightLoadingSprite.setImage((Image) null);
			rightLogoSprite.setImage((Image) null);
			return;
		}
		NewsItem item = (NewsItem) itemList.entries.elementAt(index);
		centerImageSprite.setImage(item.icon);
		if (item.prev != null) {
			leftLoadingSprite.setImage(item.prev.icon);
			if (item.prev.prev != null) {
				leftLogoSprite.setImage(item.prev.prev.icon);
			} else {
				leftLogoSprite.setImage((Image) null);
			}
		} else {
			leftLoadingSprite.setImage((Image) null);
			leftLogoSprite.setImage((Image) null);
		}
		if (item.next != null) {
			rightLoadingSprite.setImage(item.next.icon);
			if (item.next.next != null) {
				rightLogoSprite.setImage(item.next.next.icon);
				return;
			}
			rightLogoSprite.setImage((Image) null);
			return;
		}
		rightLoadingSprite.setImage((Image) null);
		rightLogoSprite.setImage((Image) null);
	}

	// Creates missing logos and links every item to its neighbours
	final void prepareItems() {
		int size = itemList.entries.size();
		for (int i = 0; i < size; i++) {
			NewsItem item;
			// Only items still without an icon are handled here, so both the icon and the
			// neighbour links are set only for those entries; items that already have an icon keep
			// their existing links.
			if ((item = (NewsItem) itemList.entries.elementAt(i)).icon == null) {
				// Icons come from cached bytes keyed by iconUrl. A missing entry or bytes that
				// fail to decode give the default avatar, and undecodable bytes are removed from
				// the cache so later passes do not try them again.
				if (!imageCache.containsKey(item.iconUrl)) {
					item.icon = Utils.makeAvatar(instance.defaultAvatar);
				} else {
					byte[] bytes = (byte[]) imageCache.get(item.iconUrl);
					try {
						item.icon = Utils.makeAvatar(Image.createImage(bytes, 0, bytes.length));
					} catch (Exception e) {
						item.icon = Utils.makeAvatar(instance.defaultAvatar);
						imageCache.remove(item.iconUrl);
						System.out.println("fname:" + item.title + " logo image create error init");
					}
				}
				// Lists of five or more are circular; for example, with five items item0.prev is
				// item4 and item4.next is item0. Shorter lists end in null at both ends, which
				// matches the no-wrap checks in state 7 of paintListPage.
				if (i == 0) {
					if (size >= 5) {
						item.prev = (NewsItem) itemList.entries.elementAt(size - 1);
					} else {
						item.prev = null;
					}
				} else {
					item.prev = (NewsItem) itemList.entries.elementAt(i - 1);
				}
				if (i == size - 1) {
					if (size >= 5) {
						item.next = (NewsItem) itemList.entries.elementAt(0);
					} else {
						item.next = null;
					}
				} else {
					item.next = (NewsItem) itemList.entries.elementAt(i + 1);
				}
			}
		}
	}

	/**
	 * Paints one frame of the feed carousel. State 0 waits for entries, 3-4 animate the centre
	 * icon in, 5-6 animate the subtitle, and 7 draws the selected item and reads one queued key.
	 * States 8-10 slide to the next item and 11-13 to the previous one, both ending in 5.
	 */
	final void paintListPage(Graphics graphics) {
		// Under the list lock, an empty list resets the selection, and the spinner with an 80 ms
		// sleep is drawn during an upgrade or while the first download is running; only the
		// upgrade case returns below.
		synchronized (itemList) {
			if (itemList.entries.size() == 0) {
				listItemState = 0;
				selectedIndex = 0;
			}
			if (appStatus == 3 || updating && networkEnabled && itemList.entries.size() == 0) {
				spinnerFrame--;
				spinnerFrame &= 7;
				graphics.setClip(103, 149, 36, 36);
				graphics.drawImage(imgCenterLoading, 103 - 36 * spinnerFrame, 149, 20);
				try {
					Thread.sleep(80L);
				} catch (Exception e) {
				}
			}
		}
		graphics.setClip(0, 0, 240, 280);
		if (appStatus == 3) {
			return;
		}
		if (standby) {
			return;
		}
		switch (listItemState) {
		case 0:
			synchronized (itemList) {
				// State 0 clears sessionReset, acknowledging a session change, and the carousel
				// restarts from index 0 as soon as entries exist.
				sessionReset = false;
				if (itemList.entries.size() > 0) {
					listItemState = 3;
					selectedIndex = 0;
				}
				siSmallText = null;
				break;
			}
		case 3:
			synchronized (itemList) {
				if (!sessionReset) {
					// Clips to the carousel band so sprites moving off the sides are cut at x=22
					// and x=218.
					graphics.setClip(22, 0, 196, 320);
					updateSpriteImages(selectedIndex);
					transition.duration = 500L;
					transition.restart(3, null);
					if (transition.renderTimed(centerImageSprite, graphics, 0)) {
						listItemState = 5;
					} else {
						listItemState = 4;
					}
				} else {
					listItemState = 0;
				}
				break;
			}
		case 4:
			synchronized (itemList) {
				if (!sessionReset) {
					if (transition.renderTimed(centerImageSprite, graphics, 0)) {
						listItemState = 5;
					}
				} else {
					listItemState = 0;
				}
				break;
			}
		case 5:
			synchronized (itemList) {
				if (!sessionReset) {
					updateSpriteImages(selectedIndex);
					transition.renderTimed(centerImageSprite, graphics, 0);
					// If the list emptied during the animation, the code goes straight to state 7,
					// which copes with an empty list.
					if (itemList.entries.size() == 0) {
						listItemState = 7;
						break;
					}
					spriteSubTitleMenu.setFrames(vecMainMenuSpriteItem);
					transition.duration = 350L;
					transition.restart(3, null);
					if (transition.renderTimed(spriteSubTitleMenu, graphics, 0)) {
						listItemState = 7;
					} else {
						listItemState = 6;
					}
				} else {
					listItemState = 0;
				}
				break;
			}
		case 6:
			synchronized (itemList) {
				if (!sessionReset) {
					centerImageSprite.draw(graphics, 20L, 20L, 0);
					if (transition.renderTimed(spriteSubTitleMenu, graphics, 0)) {
						listItemState = 7;
					}
				} else {
					listItemState = 0;
				}
				break;
			}
		case 7:
			synchronized (itemList) {
				if (!sessionReset) {
					centerImageSprite.draw(graphics, 20L, 20L, 0);
					spriteSubTitleMenu.draw(graphics, 20L, 20L, 0);
					// With no entries, this state only discards queued keys.
					if (itemList.entries.size() == 0) {
						pendingKeys.removeAllElements();
						break;
					}
					NewsItem item;
					// Entries whose type is neither 1 nor 2 get no text, only the sprites.
					if ((item = (NewsItem) itemList.entries.elementAt(selectedIndex)).type == 1) {
						// birthday entry
						graphics.drawImage(imgBirthdayIcon, 38, 60, 0);
						int x = 40 + imgBirthdayIcon.getWidth();
						x += 3;
						graphics.setColor(0);
						graphics.setFont(fontListMenu);
						graphics.drawString(strings[16], x, 60, 0);
						int nameX = x + fontListMenu.stringWidth(strings[16]);
						graphics.setColor(815405);
						graphics.setFont(fontMiddleMenu);
						String name = item.title;
						int afterNameX;
						// Names narrower than 72 pixels are drawn whole; longer ones are cut to
						// what fits in 54 pixels, and the ellipsis is drawn in the list font so
						// strings[17] can follow right after it.
						if (fontMiddleMenu.stringWidth(name) < 72) {
							graphics.drawString(item.title, nameX, 60, 0);
							afterNameX = nameX + fontMiddleMenu.stringWidth(item.title);
						} else {
							String shortName = name.substring(0, fitChars(name, fontMiddleMenu, 54));
							graphics.drawString(shortName, nameX, 60, 0);
							int dotsX = nameX + fontMiddleMenu.stringWidth(shortName);
							graphics.setColor(0);
							graphics.setFont(fontListMenu);
							graphics.drawString("...", dotsX, 60, 0);
							afterNameX = dotsX + fontListMenu.stringWidth("...");
						}
						graphics.setColor(0);
						graphics.setFont(fontListMenu);
						graphics.drawString(strings[17], afterNameX, 60, 0);
						DateStamp time;
						// A negative daysLeft shows strings[19] instead of a count. Otherwise the
						// number (large font) and strings[18] are centred as one group around
						// x=120, bottom-anchored (36 is BOTTOM|LEFT, 40 is BOTTOM|RIGHT). Example:
						// a number 20 px wide and a label 40 px wide give width 63, so the number
						// starts at 89 and the label ends at 151.
						if ((time = new DateStamp(item.dateText)).daysLeft() < 0) {
							graphics.setColor(3889306);
							graphics.setFont(fontListBtnMenu);
							graphics.drawString(strings[19], 120, 58 + fontListMenu.getHeight() + 30, 33);
						} else {
							String days = "" + time.daysLeft();
							int width = fontListBtnMenu.stringWidth(days) + 3 + fontListMenu.stringWidth(strings[18]);
							graphics.setColor(0);
							graphics.setFont(fontListMenu);
							graphics.drawString(strings[18], 120 + width / 2, 58 + fontListMenu.getHeight() + 26, 40);
							graphics.setColor(3889306);
							graphics.setFont(fontListBtnMenu);
							graphics.drawString(days, 120 - width / 2, 58 + fontListMenu.getHeight() + 30, 36);
						}
						graphics.setColor(3889306);
						graphics.setFont(fontListMenu);
						graphics.drawString(strings[15], 120,
								58 + fontListMenu.getHeight() + fontListMenu.getHeight() + 14, 17);
					} else if (item.type == 2) {
						// status entry
						graphics.setColor(815405);
						graphics.setFont(fontMiddleMenu);
						int end;
						if ((end = fitChars(item.title, fontMiddleMenu, 162)) < item.title.length()) {
							int cut = fitChars(item.title, fontMiddleMenu, 144);
							graphics.drawString(item.title.substring(0, cut) + "...", 40, 58, 0);
						} else {
							graphics.drawString(item.title.substring(0, end), 40, 58, 0);
						}
						// The status text item is built once per item; states 0, 8 and 11 set it
						// to null so the next item gets a fresh one.
						if (siSmallText == null) {
							siSmallText = new EmoticonTextItem(0, true, item.text, 58, 58 + fontMiddleMenu.getHeight() + 1,
									153, fontMiddleMenu.getHeight() << 1, fontListMenu, 0, 0, 1, 100);
						}
						siSmallText.paint(graphics);
						DateStamp time = new DateStamp(item.dateText);
						graphics.setColor(8422021);
						graphics.drawString(time.toString(), 208,
								74 + fontListMenu.getHeight() + fontListMenu.getHeight() + 2, 24);
						// The item id selects the small icon; ids without a case get none.
						switch (item.id) {
						case 1:
							graphics.drawImage(imgVectorIcon, 40, 78, 0);
							break;
						case 2:
							graphics.drawImage(imgPhotoIcon, 40, 78, 0);
							break;
						case 3:
							graphics.drawImage(imgStatusIcon, 40, 78, 0);
							break;
						case 1018:
							graphics.drawImage(imgExtraIcon, 40, 78, 0);
							break;
						default:
							break;
						}
					}
					// Only one key is taken per frame: 15 starts the backward slide, 11 the
					// forward slide, and any other code is discarded. In a list of fewer than five
					// items, which does not wrap, 15 at the first item and 11 at the last are
					// consumed without moving.
					if (pendingKeys.size() > 0) {
						if (Integer.parseInt((String) pendingKeys.elementAt(0)) == 15) {
							pendingKeys.removeElementAt(0);
							if (itemList.entries.size() < 5 && selectedIndex == 0) {
								break;
							}
							// The slide also requires centerImageSprite.parent to be non-null;
							// otherwise the key is dropped and the state stays 7.
							if (centerImageSprite.parent != null) {
								listItemState = 11;
							}
						} else if (Integer.parseInt((String) pendingKeys.elementAt(0)) == 11) {
							pendingKeys.removeElementAt(0);
							if (itemList.entries.size() < 5 && selectedIndex == itemList.entries.size() - 1) {
								break;
							}
							if (centerImageSprite.next != null) {
								listItemState = 8;
							}
						} else {
							pendingKeys.removeElementAt(0);
						}
					}
				} else {
					listItemState = 0;
				}
				break;
			}
		case 8:
			siSmallText = null;
			synchronized (itemList) {
				if (!sessionReset) {
					// Forward step: four slots take their next paths while the far-left slot is
					// left as is, and the two edge items slide in on the left and out on the
					// right. They are rendered before the slots so the slots draw over them.
					leftLoadingSprite.setFrames(nextPathLeft);
					centerImageSprite.setFrames(nextPathCenter);
					rightLoadingSprite.setFrames(nextPathRight);
					rightLogoSprite.setFrames(nextPathFarRight);
					updateProgressImages(selectedIndex, true);
					leftProgress.setFrames(progressPathIn);
					rightProgress.setFrames(progressPathOut);
					transition.duration = 500L;
					transition.restart(3, null);
					transition.renderProgress(leftProgress, graphics, 0);
					transition.renderProgress(rightProgress, graphics, 0);
					if (transition.renderTimed(rightLoadingSprite, graphics, -1)) {
						listItemState = 10;
					} else {
						listItemState = 9;
					}
				} else {
					listItemState = 0;
				}
				break;
			}
		case 9:
			synchronized (itemList) {
				if (!sessionReset) {
					transition.renderProgress(leftProgress, graphics, 0);
					transition.renderProgress(rightProgress, graphics, 0);
					if (transition.renderTimed(rightLoadingSprite, graphics, -1)) {
						listItemState = 10;
					}
				} else {
					listItemState = 0;
				}
				break;
			}
		case 10:
			synchronized (itemList) {
				if (!sessionReset) {
					transition.renderProgress(rightProgress, graphics, 0);
					transition.renderTimed(rightLoadingSprite, graphics, -1);
					// The index moves only after the slide has finished, and state 5 then rebuilds
					// the resting slots around the new item; with 6 items, index 5 wraps to 0.
					selectedIndex++;
					if (selectedIndex == itemList.entries.size()) {
						selectedIndex = 0;
					}
					listItemState = 5;
				} else {
					listItemState = 0;
				}
				break;
			}
		case 11:
			siSmallText = null;
			synchronized (itemList) {
				if (!sessionReset) {
					leftLogoSprite.setFrames(prevPathFarLeft);
					leftLoadingSprite.setFrames(prevPathLeft);
					centerImageSprite.setFrames(prevPathCenter);
					rightLoadingSprite.setFrames(prevPathRight);
					rightProgress.setFrames(progressPathIn);
					leftProgress.setFrames(progressPathOut);
					transition.duration = 500L;
					updateProgressImages(selectedIndex, false);
					transition.restart(3, null);
					transition.renderProgress(leftProgress, graphics, 0);
					transition.renderProgress(rightProgress, graphics, 0);
					if (transition.renderTimed(leftLoadingSprite, graphics, 1)) {
						listItemState = 13;
					} else {
						listItemState = 12;
					}
				} else {
					listItemState = 0;
				}
				break;
			}
		case 12:
			synchronized (itemList) {
				if (!sessionReset) {
					transition.renderProgress(leftProgress, graphics, 0);
					transition.renderProgress(rightProgress, graphics, 0);
					if (transition.renderTimed(leftLoadingSprite, graphics, 1)) {
						listItemState = 13;
					}
				} else {
					listItemState = 0;
				}
				break;
			}
		case 13:
			synchronized (itemList) {
				if (!sessionReset) {
					transition.renderProgress(leftProgress, graphics, 0);
					transition.renderTimed(leftLoadingSprite, graphics, 1);
					// Mirror of state 10: index 0 wraps to the last entry, for example 4 when
					// there are five items.
					selectedIndex--;
					if (selectedIndex < 0) {
						selectedIndex = itemList.entries.size() - 1;
					}
					listItemState = 5;
				} else {
					listItemState = 0;
				}
				break;
			}
		default:
			break;
		}
		// Network spinner over a non-empty list; the empty-list case is handled at the top, with a
		// sleep.
		if (updating && networkEnabled && itemList.entries.size() != 0 && !standby) {
			spinnerFrame--;
			spinnerFrame &= 7;
			graphics.setClip(103, 149, 36, 36);
			graphics.drawImage(imgCenterLoading, 103 - 36 * spinnerFrame, 149, 20);
		}
	}

	// Number of leading characters that fit into maxWidth, stopping at a line break
	private static int fitChars(String text, Font font, int maxWidth) {
		int count = 0;
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\r' || text.charAt(i) == '\n') {
				return count;
			}
			// Example with 5-pixel characters and maxWidth 12: the running width goes 5, 10, then
			// 15 > 12, so 2 is returned. A width exactly equal to maxWidth still counts as
			// fitting.
			if ((width += font.charWidth(text.charAt(i))) > maxWidth) {
				return count;
			}
			count++;
		}
		return count;
	}

    /**
     * A conditional destroy while exitPending is set becomes a return to standby: the canvas is
     * shown again, the homescreen re-enters standby, and MIDletStateChangeException tells the
     * platform the MIDlet stays running. All other calls only log.
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        System.out.println("DestroyApp");
        if (!unconditional)
        {
            System.out.println("timer stop ok");
            

            System.out.println("network stop ok");
            
            System.out.println("record stop ok");
        }

        if (exitPending && !unconditional)
        {
            System.out.println("Red key press");
            display.setCurrent(mainCanvas);
            exitPending = false;
            standbyTimer = 20;
            homescreen.enterStandby();
            throw new MIDletStateChangeException();
        }
    }

    protected void pauseApp()
    {
        System.out.println("PauseApp");
    }

	/**
	 * Starts in standby with an empty login, session, list and image cache and with appStatus 0;
	 * the real setup happens in startApp.
	 */
	public KxHSMIDlet() {
		Command leftCommand = new Command("Left", Command.CANCEL, 3);
		Command rightCommand = new Command("Right",Command.BACK, 2);
		Command centerCommand = new Command("Center",Command.OK, 1);
		standby = true;
		loginConfig = new LoginInfo();
		sessionConfig = new TextEntry();
		itemList = new Records();
		imageCache = new Hashtable();
		appStatus = 0;
		networkEnabled = false;
		pendingAction = 0;
		statusUpdateMode = false;
		forceRefresh = false;
        
	}

	/**
	 * Runs its setup once, guarded by started. Order matters: strings feed the message box
	 * commands and later the soft keys, login and session are loaded before refreshState computes
	 * appStatus, and the cache fills itemList, imageCache and userData before the canvas is shown.
	 */
	protected void startApp() {
		if (started) {
			return;
		}
		// Without a version string, menuKeyCode keeps its default of 70.
		String str = Utils.platformVersion();
		if (str != null) {
			System.out.println("Middle:70");
			if (str.startsWith("JP-8.4")) {
				menuKeyCode = 70;
			} else {
				menuKeyCode = 71;
			}
		}
		instance = this;
		
		started = true;
		
        try {
                menuImg = Image.createImage("lsk.png");
        } 
        catch (Exception e) {
        }

    logger = new FileLogger("file:///c:/other/KX_HS.log");
    logger.setState(2);

		networkEnabled = false;
		standby = true;
		System.out.println("UID:"+Utils.subscriberNumber());

		strings = Utils.readStrings("strings.dat", instance.getClass());
		System.out.println(strings[3]);
		System.out.println(strings[12]);
		okCommand = new Command(strings[3] , Command.BACK, 1);
		cancelCommand = new Command(strings[12] , Command.OK, 2);
		// Status entry box, limited to 127 characters of any text; its commands are handled in
		// commandAction.
		messageBox = new TextBox(strings[11],"", 127, TextField.ANY);
		messageBox.addCommand(okCommand );
		messageBox.addCommand(cancelCommand);
		messageBox.setCommandListener(this);
		
		LogonStore.loadLogon(loginConfig);
		SessionStore.loadSession(sessionConfig);

		dispatcher = new CacheWorker(this);
		dispatcher.readCache(itemList, imageCache, userData);
		mainCanvas = new MainCanvas(this);
		// A cache without avatar bytes falls back to defaultAvatar for the profile image.
		synchronized (userData) {
			if (userData.avatarData == null)
				userData.setImage(defaultAvatar);
		}
		display = Display.getDisplay(this);
		display.setCurrent(mainCanvas);
        RefreshThread listenRefresh = new RefreshThread(this);
        homescreen = getHomescreen();
		// Soft keys and key events are wired up only when a homescreen is present; updateSoftKeys
		// dereferences homescreen.
		if (homescreen != null) {
			homescreen.setStandbyInformation(true);
			standby = true;
	        updateSoftKeys(standby);
			homescreen.addKeyListener(this);
		}
		// If getServer fails, handlerServer stays null and handleInvocations returns early; the
		// error is only logged.
		try {
    		handlerServer = Registry.getServer(this.getClass().getName());
	    	handlerServer.setListener(this);
	    	handleInvocations();
		} catch (Exception e) {
		    System.out.println("Error to handle handler!");
		}
		// Runs last so it sees the loaded configuration; it may end an autostarted instance or
		// start network and upgrade work.
		refreshState();
	}

	/**
	 * In standby, only key 2 is set, using the lsk.png image, and the other keys are reset.
	 * Outside standby, key 2 and the centre key are labelled by menuState and key 3 gets
	 * strings[3]; in statusUpdateMode the centre key shows strings[20] instead. The navigation
	 * keys are set without labels.
	 */
	public void updateSoftKeys(boolean standby) {
		if (standby) {
		    homescreen.setKey(2, menuImg);
			homescreen.resetKey(menuKeyCode);
			homescreen.resetKey(3);
			homescreen.resetKey(15);
			homescreen.resetKey(11);
			homescreen.resetKey(9);
			homescreen.resetKey(13);
			homescreen.resetKey(7);
		} else {
			if (statusUpdateMode) {
				homescreen.setKey(15);
				homescreen.setKey(11);
				homescreen.setKey(9);
				homescreen.setKey(13);
				homescreen.setKey(menuKeyCode, strings[20]);
				homescreen.setKey(3, strings[3]);
				homescreen.setKey(2);
			} else {
				homescreen.setKey(2);
				switch (menuState) {
				case 0:
					homescreen.setKey(2,strings[2]);
					homescreen.setKey(menuKeyCode, strings[9]);
					break;
				case 1:
					homescreen.setKey(2,strings[1]);
					homescreen.setKey(menuKeyCode, strings[10]);
					break;
				case 2:
					homescreen.setKey(2,strings[1]);
					homescreen.setKey(menuKeyCode, strings[10]);
					break;
				}
				homescreen.setKey(3,strings[3]);
				homescreen.setKey(15);
				homescreen.setKey(11);
				homescreen.setKey(9);
				homescreen.setKey(13);
				homescreen.setKey(7);
			}
		}
	}

	/**
	 * @see KeyListener#keyPressed(int)
	 */
	public void keyPressed(int keyCode) {
		lastKeyTime = System.currentTimeMillis();
		handleKey(keyCode);
	}

	/**
	 * Synchronized with handleMessage, so key handling and incoming commands never interleave.
	 */
	private synchronized void handleKey(int keyCode) {
		switch (keyCode) {
		case 2:
			// In standby, key 2 first resets the intro state of the page being returned to, so its
			// animation replays. With appStatus 0 it sends SHOW and stays in standby, with 1 or 2
			// it leaves standby, and with 3 it does nothing.
			if (homescreen != null && standby) {
				switch (menuState) {
				case 0:
					mainState = 0;
					break;
				case 2:
					listState = 0;
					break;
				default:
					break;
				}
				if (appStatus == 0) {
				    System.out.println("Show MainAPP");
					new CallThread(true, "SHOW", null, this.getClass());
					return;
				}
				if (appStatus != 2 && appStatus != 1) {
					break;
				}
				standby = false;
				updateSoftKeys(false);
				return;
			}
			lastKeyTime = System.currentTimeMillis();
			if (!statusUpdateMode) {
				System.out.println("Manual update:");
				// Outside standby, on a page other than 0 and with the network on, a manual update
				// zeroes itemList.timestamp unless an update is already running; otherwise SHOW is
				// sent.
				if (networkEnabled && menuState != 0) {
					synchronized (itemList) {
						if (!updating) {
							itemList.timestamp = 0L;
						}
					}
					return;
				}
				System.out.println("Show MainAPP");
				new CallThread(true, "SHOW", null, this.getClass());
				return;
			}
			break;
		case 3:
		case 7:
			// clear key goto standby mode
			if (statusUpdateMode) {
				// Cancelling a status edit puts back the status and time saved in commandAction
				// and sends UPDATE_STATUS with the old text.
				statusUpdateMode = false;
				updateSoftKeys(false);
				userData.status = savedStatus;
				userData.time = savedTime;
				byte[] passData = LogonStore.encodeEmpty(userData.status, null);				
				new CallThread(true, "UPDATE_STATUS", passData, instance.getClass());
				return;
			}
			if (homescreen != null && !standby) {
				standby = true;
				display.setCurrent(mainCanvas);
				pendingKeys.removeAllElements();
				updateSoftKeys(standby);
			}
			break;
		case 9:
		case 11:
		case 13:
		case 15:
			// navigation keys
			lastKeyTime = System.currentTimeMillis();
			if (!standby) {
				// Outside standby the code is queued as a string for the painters; in standby it
				// is ignored.
				pendingKeys.addElement(Integer.toString(keyCode));
				return;
			}
			break;
		case 70:
		case 71:
			// Center key
			lastKeyTime = System.currentTimeMillis();
			// Both 70 and 71 reach here whatever menuKeyCode is. Confirming a status edit retries
			// the upload of newStatus through networkThread, which refreshState creates.
			if (statusUpdateMode) {
				statusUpdateMode = false;
				updateSoftKeys(false);
				pendingAction = 3;
				new RetryThread(instance, networkThread.downloader, newStatus);
				return;
			}
			switch (menuState) {
			case 0:
				// update key
				if (!networkEnabled) {
					new CallThread(true, "SHOW", null, this.getClass());
					return;
				}
				// Opens the status text box; exitPending makes a conditional destroy while the box
				// is open return to standby.
				exitPending = true;
				homescreen.leaveStandby();
				standbyTimer = 20;
				messageBox.setString("");
				display.setCurrent(messageBox);
				messageBox.setCommandListener(this);
				return;
			// Sends SHOW_BIRTHDAY for a type 1 item and SHOW_STATUS for any other type, each with
			// the item's encoded url; an empty list or an out-of-range index falls back to SHOW.
			case 1:
				// mark page
				if (itemList.entries.size() > 0 && selectedIndex >= 0
						&& selectedIndex < itemList.entries.size()) {
					NewsItem news = (NewsItem)itemList.entries
							.elementAt(selectedIndex);
					if (news.type == 1) {
						new CallThread(true, "SHOW_BIRTHDAY",
								LogonStore.encodeEmpty(news.url, null),
								this.getClass());
						return;
					}
					new CallThread(true, "SHOW_STATUS",
							LogonStore.encodeEmpty(news.url, null), this
									.getClass());
					return;
				}
				new CallThread(true, "SHOW", null, this
						.getClass());
				return;
			case 2:
				new CallThread(true, "SHOW_MESSAGE", null, this
						.getClass());
				break;
			default:
				break;
			}
			return;
		default:
			break;
		}
	}

	/**
	 * Any exception from handling is logged and not thrown back to the caller.
	 */
	public void invocationRequestNotify(ContentHandlerServer server) {
		try {
	        handleInvocations();
        } catch (Exception e) {
            System.out.println("Handle invocation error: "+e.toString());
        }
	}

    
	/**
	 * Drains every pending request without blocking, since getRequest(false) returns null once
	 * none remain. The request URL is the command name passed to handleMessage. Each request is
	 * finished with Invocation.OK, and when a response is required its arguments are cleared
	 * first.
	 */
	private void handleInvocations() {
	    if (handlerServer == null) {
	        System.out.println("Handler Server == null!");
	        return;
	    }
		Invocation invoc = null;
		while ((invoc = handlerServer.getRequest(false)) != null) {
			String id = invoc.getURL();
			invoc.getAction();
			String type = invoc.getType();
			invoc.getArgs();
			byte[] data = invoc.getData();
			String sender = invoc.getInvokingAppName();
			System.out.println("Invoker:"+sender+":"+type + ":" + id);
			handleMessage(id, data);
			if (invoc.getResponseRequired()) {
				System.out.println("Require response: true");
				invoc.setArgs(null);
			} 
		    handlerServer.finish(invoc, Invocation.OK);
		}
	}

	/**
	 * Applies one command by name; a null id or an unknown name does nothing, and the result is
	 * null in every case.
	 */
	private synchronized String[] handleMessage(String id, byte[] data) {
		if (id == null)
			return null;
		// Recomputes appStatus, then sets forceRefresh and zeroes the list timestamp under the
		// list lock.
		if (id.compareTo("REFRESH") == 0) {
			refreshState();
			synchronized (itemList) {
				forceRefresh = true;
				itemList.timestamp = 0;
			}
		} else if (id.compareTo("START") == 0) {
			System.out.println("START");
		} else if (id.compareTo("STOP") == 0) {
			// Saves the cache, waits 300 ms, then calls notifyDestroyed; any exception is
			// swallowed.
			try {
				dispatcher.writeCache(itemList, imageCache, userData);
				Thread.sleep(300);
				notifyDestroyed();
				destroyApp(false);
			} catch (Exception ed) {
			}
		} else if (id.compareTo("CONFIG") == 0) {
			// The network is switched off before the new login is applied, and only a later
			// SESSION command switches it on again. Data that does not parse leaves the old login
			// in place.
			networkEnabled = false;
			LoginInfo logon = LogonStore.parseLogon(data);
			if (logon != null) {
                loginConfig.account = logon.account;
                loginConfig.password = logon.password;
                loginConfig.useSession = logon.useSession;
                loginConfig.refreshInterval = logon.refreshInterval;
                loginConfig.showNotifications = logon.showNotifications;
                loginConfig.autoRun = logon.autoRun;
                System.out.println("Autorun:"+loginConfig.autoRun);
				// The dispatcher's monitor must be held to call notify, which wakes the worker
				// waiting on it to take the queued item.
				synchronized (dispatcher) {
					dispatcher.queue.addElement(logon);
					dispatcher.notify();
				}
				refreshState();
			} else {
				System.out.println("login data error");
			}
		} else if (id.compareTo("UPDATE_STATUS") == 0) {
			if (data != null) {
			   	CacheRecord item = LogonStore.parseItem(data);
		   		synchronized (userData) {
			   		userData.loadBytes(item.avatarData);
			   		userData.status = item.status;
			   		userData.name = item.name;
			   		// An empty or missing time falls back to the fixed string "12345678"; setting
			   		// mainState to 0 replays the profile intro with the new data.
			   		if (item.time != null && item.time.length() > 0) {
    			   		userData.time = item.time;
			   		} else {
			   		    userData.time = "12345678";
			   		}
			   		System.out.println("Time:"+item.time);
					dispatcher.writeCache(itemList, imageCache, userData);
					mainState = 0;
			   	}
			}
		} else if (id.compareTo("SHOW_MESSAGE") == 0) {
			if (data != null) {
				int messages[] = LogonStore.parseIntArray(data);
				synchronized (userData) {
					// Exactly six counts are required, and any other length is ignored;
					// messageTotal is their sum, so [1,0,2,0,0,3] gives 6.
					if (messages.length == 6) {
						userData.messageTotal = 0;
						userData.firstCount = messages[0];
						userData.messageTotal += userData.firstCount;
						userData.secondCount = messages[1];
						userData.messageTotal += userData.secondCount;
						userData.thirdCount = messages[2];
						userData.messageTotal += userData.thirdCount;
						userData.fourthCount = messages[3];
						userData.messageTotal += userData.fourthCount;
						userData.fifthCount = messages[4];
						userData.messageTotal += userData.fifthCount;
						userData.sixthCount = messages[5];
						userData.messageTotal += userData.sixthCount;
						dispatcher.writeCache(itemList, imageCache, userData);
					}
				}
			}
		} else if (id.compareTo("SESSION") == 0) {
			// SESSION switches the network on even when its data does not parse.
			networkEnabled = true;
			TextEntry session = SessionStore.parseSession(data);
			if (session != null) {
				boolean needReload = false;
				// A different session user wipes the entries, raises sessionReset for the list
				// painter, resets the profile to the default avatar with an empty name, and saves
				// that state before the new session is stored. A null name never triggers this.
				if (session.name != null && !session.name.equals(sessionConfig.name)) {
					needReload = true;
					synchronized (itemList) {
						itemList.entries.removeAllElements();
						sessionReset = true;
					}
					synchronized (userData) {
						userData.setImage(defaultAvatar);
						userData.avatarData = null;
						userData.name = "";
						userData.messageTotal = 0;
						mainState = 0;
					}
					dispatcher.writeCache(itemList, imageCache, userData);
				}
				sessionConfig.name = session.name;
				sessionConfig.description = session.description;
				sessionConfig.url = session.url;

                System.out.println(session.name + ",  " + session.description + ",  " + session.url);
				synchronized (dispatcher) {
					dispatcher.queue.addElement(session);
					dispatcher.notify();
				}
				refreshState();

				// Zeroing the timestamp after refreshState has run makes the list reload for the
				// new user.
				synchronized (itemList) {
					if (needReload)
						itemList.timestamp = 0;
				}
			}
		} else if (id.compareTo("UPGRADE") == 0) {
			// Creating the upgrade store makes refreshState set appStatus 3 and run the upgrade.
			KxUpgrader.createUpgradeStore();
			refreshState();
		}
		return null;
	}
	
	/**
	 * Derives appStatus: 3 while an upgrade store exists, 2 with an account, useSession set and a
	 * session name and description, 1 with only an account, 0 otherwise. It then may end the
	 * instance, creates networkThread if missing, and for status 3 runs the upgrade on the calling
	 * thread.
	 */
	private void refreshState() {
		if (KxUpgrader.hasUpgradeStore()) {
			appStatus = 3;
		} else {
			if ((loginConfig.account != null && loginConfig.account.length() != 0)) {
				if (loginConfig.useSession && (sessionConfig.name != null && sessionConfig.name.length() > 0)
						   &&  (sessionConfig.description != null && sessionConfig.description.length() > 0)) {
					appStatus = 2;
				} else if (loginConfig.account != null && loginConfig.account.length() != 0) {
					appStatus = 1;
				} else {
					appStatus = 0;
				}
			} else {
				appStatus = 0;
			}
		}
		System.out.println("AutoRun:"+loginConfig.autoRun + "    nStatus:"+appStatus);
		// When Utils.isAutoStart() is true, the MIDlet exits unless autoRun is on and an account
		// exists.
		if (Utils.isAutoStart() && (loginConfig.autoRun==false || appStatus == 0)) {
			try {
				notifyDestroyed();
				destroyApp(false);
			} catch (Exception ed) {
			}
			return;
		}
		if (networkEnabled) {
			System.out.println("start network!");
			// networkThread is created once and then reused, including after the network is
			// switched off.
			if (networkThread == null) {
				networkThread = new NetworkThread("http://server.example", this);
			}
		} else {
			System.out.println("stop network!");
		}

		// Start upgrade
		if (appStatus == 3) {
			if (networkThread == null) {
				networkThread = new NetworkThread("http://server.example", this);
			}
			// Stop main app
			System.out.println("STOP main app for upgrade");
			// Upgrade sequence: send STOP, wait 400 ms, poll every 100 ms until isKxStarted
			// reports false, then poll until downloader.http.getValue() is non-zero and pass that
			// value to performUpgrade. Both loops block this thread until their condition changes.
			new CallThread(true, "STOP", null, this.getClass());
			try {
				Thread.sleep(400);
			} catch (Exception ex) {
			}
			// Wait main app to stop
			while(KxUpgrader.isKxStarted(true)) {
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
				}
			}
			while(networkThread.downloader.http.getValue() == 0) {
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
				}
			}
			boolean result = KxUpgrader.performUpgrade(1, this, networkThread.downloader.http.getValue());

			// After a successful upgrade the store is removed and the current login is sent back
			// as a CONFIG invocation; on failure the store stays, so the next refreshState runs
			// the upgrade again.
			if (result) {
				KxUpgrader.deleteUpgradeStore();
				appStatus = 1;
				Invoker.sendInvocation(true, "CONFIG", LogonStore.serializeLogon(loginConfig.account, loginConfig.password, loginConfig.useSession, loginConfig.refreshInterval, loginConfig.showNotifications, loginConfig.autoRun), 
						this.getClass());
			} else {
				System.out.println("Download JAR/JAD failed!");
			}
		}
	}
	
	/**
	 * Handles the two status-box commands and ignores other displayables. okCommand (type BACK)
	 * only closes the box, while cancelCommand (type OK) submits the typed text. Both return to
	 * the canvas, clear exitPending and put the homescreen back in standby.
	 */
	public void commandAction(Command c, Displayable d) {
		if (d.equals(messageBox)) {
			if (c.equals(okCommand)) {
				display.setCurrent(mainCanvas);
				exitPending = false;
				standbyTimer = 20;
			} 
		else if (c.equals(cancelCommand)) {
				// The old status and time are saved so keys 3 and 7 can restore them while
				// statusUpdateMode is set.
				savedStatus = userData.status;
				savedTime = userData.time;
				newStatus = messageBox.getString();
				userData.status = newStatus;
				// The time is stored as seconds: epoch seconds, plus the default time zone's raw
				// offset, minus 28800. Example: at GMT+1, 3600 is added and 28800 subtracted, a
				// net shift of -25200 seconds.
				long t = System.currentTimeMillis();
				t /= 1000;
				t += (Calendar.getInstance().getTimeZone().getRawOffset()/1000);
				t -= 28800; // shift to GMT+8
				userData.time = Long.toString(t);
				pendingAction = 3;
				byte[] passData = LogonStore.encodeEmpty(userData.status, null);				
				// The new status is sent by UPDATE_STATUS and also handed to RetryThread with the
				// downloader, which requires networkThread to exist.
				new CallThread(true, "UPDATE_STATUS", passData, instance.getClass());	
				display.setCurrent(mainCanvas);			
				exitPending = false;
				standbyTimer = 20;
				new RetryThread(instance, networkThread.downloader, newStatus);
			}
			homescreen.enterStandby();
		}
    }
}
