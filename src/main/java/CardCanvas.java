/*
 * Runs a full-screen MIDP card browser as a state machine keyed on screenState: it downloads an
 * XML catalogue of categories and items, shows the items as thumbnails, previews the chosen
 * animated GIF, lets the user enter a recipient and a text, and sends the card as a multipart MMS.
 * A thread started from showNotify loops in run, calling renderFrame(null) to advance updateState,
 * then asks for a repaint and waits until the paint clears needsRepaint; renderFrame is
 * synchronized, so updates and paints never overlap. Key handlers only set boolean flags, which
 * updateState reads and clears. All on-screen text goes through a bitmap font: mapToFontChars
 * turns characters into glyph codes that measureText, wrapText and drawText decode, so each string
 * must be mapped exactly once before it is drawn. Images and settings are cached in record stores:
 * "H" for settings, "G" for the last fetched card GIF, and "CA" plus a category index for
 * thumbnails.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.SizeExceededException;

public final class CardCanvas extends Canvas implements Runnable
{	
	/**
	 * Read from field 0 of the /info resource and from the saved settings; when true, choosing
	 * send on the edit screen sends at once, otherwise the state switches to 10.
	 */
	public boolean autoStart = true;
	/**
	 * These colours are 0xRRGGBB values; readConfigResource can replace them from hexadecimal
	 * fields of /info (background 1, highlight 2, divider 5, frame 6, panel 10).
	 */
	public int backgroundColor = 0xFFFFFF;
	public int highlightColor = 0x7DFF00;
	public int dividerColor = 0x379ECB;
	public int frameColor = 0x385A00;
	public int panelColor = 0xCCCCCC;
	/**
	 * Extra pixels added to each glyph's width in loadFont, so readConfigResource (field 7) must
	 * set it before the font loads.
	 */
	public int glyphGap = 1;
	/**
	 * Left inset of the titles drawn on the ticker strip; /info field 9.
	 */
	public int marginX = 19;
	/**
	 * Raw key codes, compared in keyPressed and keyReleased before any game-action mapping.
	 */
	public int softKeyLeftCode = -6;
	public int softKeyRightCode = -7;
	
	/**
	 * thumbFileName and imageFileName are sent as the f parameter when thumbnails and card GIFs
	 * are fetched; thumbSize is the side length in pixels that every layout reserves for a
	 * thumbnail.
	 */
	public String thumbFileName = "75thumb.png";
	public int thumbSize = 75;
	public String imageFileName = "176_256colour.gif";
	/**
	 * Sent as cid to the catalogue and catinfo requests and appended to the URL opened by
	 * openUrlAndExit.
	 */
	public String catalogueId = "67";
	
	/**
	 * Focused row on the edit screen: 0 recipient, 1 message text, 2 send; updateState cycles it
	 * with wrap-around.
	 */
	public int editFocus;
	/**
	 * 0 for a catalogue item, 1 or 2 for the first or second spotlight card; set by
	 * resolveSelectedId and used to pick the spotlight image and the message subject.
	 */
	private int selectedKind = 0;
	/**
	 * Meaning depends on the state: on the menu it runs from -2 to categories.length + 1
	 * (spotlights, categories, then two text pages), in the thumbnail list it is the item index,
	 * and on the text pages it is the first visible line.
	 */
	private int selectedIndex = 0;
	/**
	 * Category whose items fill the thumbnail list; loadContentThumbnails copies it from
	 * selectedIndex.
	 */
	private int categoryIndex = 0;
	/**
	 * Kept unmapped and converted with mapToFontChars only when drawn; sendMessage clears both
	 * after a send that reports strings[32].
	 */
	public String recipientNumber = "";
	public String draftText = "";
	/**
	 * Id of the card being sent, set by resolveSelectedId and reported to the server in
	 * sendMessage.
	 */
	public String cardId;
	
	/**
	 * True when the thumbnail list has focus on the image (left key); fire then goes straight to
	 * the edit screen instead of the preview.
	 */
	private boolean selectionMode = false;
	
	/**
	 * Registration code sent as t or reg on requests; taken from settings, the REG application
	 * property or a server request.
	 */
	private String regCode = "";
	/**
	 * Both come from catinfo and are persisted in the H record: the URL opened from state 18 and
	 * the text shown there.
	 */
	private String replaceUrl = "";
	private String interstitialText = "";
	
	/**
	 * Only written to and read from the settings record.
	 */
	private boolean storedFlag = false; 
	/**
	 * One row per category: [0] id, [1] name mapped to glyph codes; sized by the categoryamount
	 * element.
	 */
	private String [][] categories;
	
	/**
	 * Per category, per item, five columns: [0] description, [2] tariff, [3] marquee scroll offset
	 * as a decimal string, [4] content id.
	 */
	private String [][][] contentItems;
	
	/**
	 * catalogVersion comes from the downloaded catalogue, savedVersion from the settings record; a
	 * newer download triggers the background thumbnail refresh in initialize.
	 */
	private int catalogVersion;
	private int savedVersion;
	/**
	 * appversion from the catalogue in major.minor.patch form; empty when absent.
	 */
	private String remoteAppVersion = "";
	/**
	 * errorText replaces strings[7] on the error screen; statusText is the ticker and send-result
	 * text; updateText is the ticker text that resetState restores.
	 */
	private String errorText;
	private String statusText;
	private String updateText;
	
	/**
	 * Ticker offset in pixels; the ticker text is drawn at screenWidth - scrollX, so it enters
	 * from the right edge and moves left.
	 */
	private int scrollX;
	
	/**
	 * Spotlight cards shown above the category list; their ids come from the spotlightone and
	 * spotlighttwo elements.
	 */
	private Image spotlightOneImage;
	private Image spotlightTwoImage;
	private int spotlightOneId;
	private int spotlightTwoId;
	private String spotlightOneDescription = "";
	private String spotlightTwoDescription = "";
	private String spotlightOneTariff = "";
	private String spotlightTwoTariff = "";
	
	private MainApplication app;
	
	/**
	 * Decoder for the previewed GIF; currentFrame, frameIndex and frameCount track its animation,
	 * and frameTimer counts milliseconds since the last frame change.
	 */
	private GifDecoder gifDecoder;
	private Image currentFrame;
	private int frameCount;
	private int frameTimer;
	private int frameIndex = 0;
	
	private Image scrollImage;
	private Image tickerImage;
	private Image headerImage;
	private Image softKeyImage;
	private Image gradientImage;
	
	/**
	 * arrowImages [0] and [1] are the up and down markers; promoImages are the eight pieces of the
	 * spotlight frame; selectBarImages are left cap, tiled middle and right cap.
	 */
	private Image [] arrowImages;
	private Image [] promoImages;
	private Image [] selectBarImages;
	
	/**
	 * One thumbnail per item of the current category; an entry stays null when no source gave an
	 * image.
	 */
	private Image [] thumbnails;
	
	/**
	 * Set by updateState in states 16 and 17 and read when painting the scroll arrows.
	 */
	private boolean canScrollUp;
	private boolean canScrollDown;
	
	/**
	 * Layout spacings derived from the screen size in initialize; they stay 0 until then.
	 */
	private int rowPad;
	private int gapA;
	private int gapB;
	private int sideMargin;
	
	private int screenWidth;
	private int screenHeight;
	
	private int centerX;
	private int centerY;
	
	/**
	 * running keeps the loop in run alive; needsRepaint is raised before each repaint and cleared
	 * by the paint, and run polls it so one update happens per paint.
	 */
	private Thread animThread;
	private boolean running;	
	private boolean needsRepaint;
	
	/**
	 * frameDelta is the milliseconds since the previous update, capped at 100 before updateState
	 * uses it; blinkOn toggles each time blinkTimer passes 166 ms.
	 */
	private long lastFrameTime;
	private int frameDelta = 0;
	private int blinkTimer;
	private boolean blinkOn;
	
	/**
	 * Receives the four commands below with this canvas as the displayable.
	 */
	private CommandListener commandListener;
	
	
	/**
	 * Progress indicator set to 0 before and 100 after each blocking load.
	 */
	private Gauge progressGauge;
	
	/**
	 * Current screen; updateState moves between states and paintScreen draws the matching screen,
	 * drawing nothing for a state without a case.
	 */
	public int screenState;
	
	/**
	 * UI texts from the /lang resource, mapped to glyph codes in initialize except entries 18, 19,
	 * 20 and 50.
	 */
	public String [] strings;
	
	/**
	 * Set by keyPressed; cleared by keyReleased or when updateState acts on them.
	 */
	private boolean leftPressed = false;
	private boolean rightPressed = false;
	private boolean upPressed = false;
	private boolean downPressed = false;
	private boolean firePressed = false;
	private boolean softKeyLeftPressed = false;
	private boolean softKeyRightPressed = false;
	
	/**
	 * MessageParts built by prepareAttachments and read by getAttachmentParts.
	 */
	private Vector attachmentParts;
	
	/**
	 * Font data is static and shared by every instance: one glyph image and one advance per
	 * charset character.
	 */
	private static Image[] fontGlyphs = null;
	private static int spaceWidth = 0;
	public static int fontHeight = 0;
	private static int lineSpacing = 0;
	private static byte[] glyphAdvances = null;
	/**
	 * Characters the font can draw, in glyph order; missingChars collects characters that were
	 * looked up but are absent.
	 */
	private String charset = null;
	private String missingChars = "";
	
	private static final Random random = new Random();
	
	/**
	 * Created in loadImages with empty labels and the same type and priority, so the listener can
	 * only tell them apart by reference.
	 */
	public static Command cmdSend;
	public static Command cmdEnterNumber;
	public static Command cmdEnterText;
	public static Command cmdBack;
	
	/**
	 * Sets full-screen mode, starts in state 0 so the first update runs initialize, and calls
	 * showNotify; the thread created here was never started, so showNotify replaces it with a new
	 * started one.
	 */
	public CardCanvas(CommandListener cl, Gauge progressGauge, MainApplication app)
	{
		commandListener = cl;
		
		this.progressGauge = progressGauge;
		
		this.app = app;
		
		setFullScreenMode(true);
		
		screenState = 0;
		
		animThread = new Thread(this);
		
		showNotify();
		
		updateDimensions();
	}
	
	private void updateDimensions()
	{
		screenWidth = getWidth();
		screenHeight = getHeight();
		
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
	}
	
	/**
	 * Draws the screen for screenState; states 1 and 7 switch to state 20 when their data is
	 * missing, and the next frame then draws the error screen.
	 */
	private void paintScreen(Graphics g)
	{
		updateDimensions();
		
		switch(screenState)
		{			
			// The black fill is painted over again by paintCategoryScreen's own background.
			case 1:

				g.setColor(0);
				
				g.fillRect(0, 0, screenWidth, screenHeight);
				
				if (categories != null && categories.length > 0)
				{
					paintCategoryScreen(g);
				}	
				else
				{
					screenState = 20;
				}
				
				break;
			
			case 4:
			
				paintThumbnailGrid(g);
				
				break;
			
			case 7 :
			
				if (currentFrame != null)
				{
					paintBackground(g);
										
					// Content starts below the header; the ticker strip is tiled across the width
					// behind the title.
					int position = 0;
					
					g.drawImage(headerImage, centerX, position, Graphics.HCENTER | Graphics.TOP);
					
					position += headerImage.getHeight();
							
					for (int i = 0; i < screenWidth; i += tickerImage.getWidth())
					{
						g.drawImage(tickerImage, i, position, Graphics.LEFT | Graphics.TOP);
					}		
					
					String message = null;
					
					// Negative indices are the spotlight cards, as on the menu.
					if (selectedIndex == -2)
					{
						message = spotlightOneDescription;
					}
					else if (selectedIndex == -1)
					{
						message = spotlightTwoDescription;
					}
					else
					{
						message = contentItems[categoryIndex][selectedIndex][0];
					}
					
					drawText(g, mapToFontChars(message), marginX, position, Graphics.LEFT | Graphics.TOP);
					
					g.setColor(highlightColor);
					
					// Centres the frame in the area below the header: its midpoint (position +
					// screenHeight) / 2 equals centerY + position / 2, e.g. header 40 on a 208 px
					// screen gives 124 = 104 + 20. The highlight rectangle is 2 px larger on every
					// side.
					g.fillRect(centerX - (currentFrame.getWidth() / 2) - 2, centerY - (currentFrame.getHeight() / 2) - 2 + (position / 2), currentFrame.getWidth() + 4, currentFrame.getHeight() + 4);
					
					g.drawImage(currentFrame, centerX, centerY + (position / 2), Graphics.VCENTER | Graphics.HCENTER);
					
					
					paintSoftKeys(g);
				}
				else
				{
					screenState = 20;
				}
				
				break;
				
			case 8 :
			
				paintEditScreen(g);
				
				break;
			
			case 20 :
			
				// general error screen
				
				g.setColor(backgroundColor);
				
				g.fillRect(0, 0, screenWidth, screenHeight);	
				
				paintBackground(g);	
				
				g.drawImage(headerImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				
				String message = strings[7];
				
				if (errorText != null)
				{
					message = errorText;
				}
				
				// Wrapped 15 px narrower than the screen and centred below the header.
				drawText(g, wrapText(message, screenWidth - 15), centerX, headerImage.getHeight() + 10, Graphics.HCENTER | Graphics.TOP);
				
				paintSoftKeys(g);
				
				break;
				
			case 16:
			
				paintBackground(g);
				
				int position = 0;
				
				g.drawImage(headerImage, centerX, position, Graphics.HCENTER | Graphics.TOP);
				
				position += headerImage.getHeight();
						
				for (int i = 0; i < screenWidth; i += tickerImage.getWidth())
				{
					g.drawImage(tickerImage, i, position, Graphics.LEFT | Graphics.TOP);
				}		
				
				drawText(g, strings[10], marginX, position, Graphics.LEFT | Graphics.TOP);
				
				position += tickerImage.getHeight();
				
				// Clips to the band between the ticker strip and the soft keys, so scrolled text
				// cannot overdraw either.
				g.setClip(0, position + 4, screenWidth, screenHeight - (fontHeight + 4 + position));
				
				// message is the local declared in case 20 above; Java allows the reuse because
				// all cases share the switch scope, so moving that case below or bracing it would
				// stop this compiling.
				message = strings[11];
				
				int availableWidth = getWidth() - (14 + 1);
				
				message = wrapText(message, availableWidth);
				
				// selectedIndex holds the first visible line here; each step moves the text up
				// fontHeight + 4 px.
				drawText(g, message, 4, position - (selectedIndex * (fontHeight + 4)), Graphics.LEFT | Graphics.TOP);
				
				g.setClip(0, 0, screenWidth, screenHeight);
				
				if (canScrollUp)
				{
					g.drawImage(arrowImages[0], screenWidth - arrowImages[0].getWidth(), position + 1, Graphics.LEFT | Graphics.TOP);
				}
				
				if (canScrollDown)
				{
					g.drawImage(arrowImages[1], screenWidth - arrowImages[1].getWidth(), position + arrowImages[1].getHeight() + 1, Graphics.LEFT | Graphics.TOP);
				}

				paintSoftKeys(g);
								
				break;

			// Same layout as state 16, with strings[8] as title and strings[9] as body.
			case 17:
			
				paintBackground(g);
				
				int position2 = 0;
				
				g.drawImage(headerImage, centerX, position2, Graphics.HCENTER | Graphics.TOP);
				
				position2 += headerImage.getHeight();
						
				for (int i = 0; i < screenWidth; i += tickerImage.getWidth())
				{
					g.drawImage(tickerImage, i, position2, Graphics.LEFT | Graphics.TOP);
				}		
				
				drawText(g, strings[8], marginX, position2, Graphics.LEFT | Graphics.TOP);
				
				position2 += tickerImage.getHeight();
				
				g.setClip(0, position2 + 4, screenWidth, screenHeight - (fontHeight + 4 + position2));
				
				message = strings[9];
				
				int availableWidth2 = getWidth() - (14 + 1);
				
				message = wrapText(message, availableWidth2);
				
				drawText(g, message, 4, position2 - (selectedIndex * (fontHeight + 4)), Graphics.LEFT | Graphics.TOP);
				
				g.setClip(0, 0, screenWidth, screenHeight);
				
				if (canScrollUp)
				{
					g.drawImage(arrowImages[0], screenWidth - arrowImages[0].getWidth(), position2 + 1, Graphics.LEFT | Graphics.TOP);
				}
				
				if (canScrollDown)
				{
					g.drawImage(arrowImages[1], screenWidth - arrowImages[1].getWidth(), position2 + arrowImages[1].getHeight() + 1, Graphics.LEFT | Graphics.TOP);
				}

				paintSoftKeys(g);
								
				break;
				
	
			case 18:
			
				// replace app view
				
				g.setColor(backgroundColor);
				
				g.fillRect(0, 0, screenWidth, screenHeight);	
				
				paintBackground(g);	
				
				g.drawImage(headerImage, 0, 0, Graphics.LEFT | Graphics.TOP);

				// Clips between the header and the soft-key bar; the interstitial text is drawn
				// from the top of this band.
				g.setClip(0, headerImage.getHeight() + 4, screenWidth, screenHeight - (fontHeight + 4 + headerImage.getHeight() + 4));
				
				if (interstitialText != null && !interstitialText.equals(""))
				{	
					String wrappedText = wrapText(interstitialText, screenWidth - 15);
					
					drawText(g, wrappedText, centerX, headerImage.getHeight() + 4, Graphics.HCENTER | Graphics.TOP);
				}
				
				g.setClip(0, 0, screenWidth, screenHeight);
				
				paintSoftKeys(g);

				break;
			
			// Draws the menu first, then a rounded panel holding strings[39] that starts 3 px
			// above where paintCategoryScreen puts the category list (header, ticker row, promo
			// top, thumbnail row).
			case 21:
			
				paintCategoryScreen(g);
			
				g.setColor(backgroundColor);
				
				int y = 0;
				
				y += headerImage.getHeight();
				
				y += rowPad + 2;
				
				y += fontHeight;
				
				y += promoImages[0].getHeight() + 6;
				
				y += thumbSize + 7;
				
				g.setColor(panelColor);
				
				// The panel height runs past the bottom; paintSoftKeys runs afterwards, so the bar
				// is drawn over it.
				g.fillRoundRect(1, y, screenWidth - 2, screenHeight - softKeyImage.getHeight() - 4, 12, 12);
			
				drawText(g, wrapText(strings[39], screenWidth - 25), centerX, y + 8, Graphics.TOP | Graphics.HCENTER);
			
				paintSoftKeys(g);

				break;
				
			// Like state 21, but the panel starts higher, using the header height in place of
			// thumbSize, and the area from 5 px above it is repainted with the background first;
			// it shows statusText, the result left by sendMessage.
			case 24:
			
				paintCategoryScreen(g);
			
				g.setColor(backgroundColor);
				
				y = 0;

				y += headerImage.getHeight();
				
				y += rowPad + 2;
				
				y += fontHeight;
				
				y += promoImages[0].getHeight() + 6;
				
				y += headerImage.getHeight() + 8;

				// clear the area below the box
				g.setClip(0, y - 5, screenWidth, screenHeight);
				
				paintBackground(g);
				
				g.setClip(0, 0, screenWidth, screenHeight);
				
				g.setColor(panelColor);
				
				g.fillRoundRect(1, y, screenWidth - 2, screenHeight - softKeyImage.getHeight() - 4, 12, 12);
				
				drawText(g, wrapText(statusText, screenWidth - 25), centerX, y + 8, Graphics.TOP | Graphics.HCENTER);
				
				paintSoftKeys(g);
								
				break;
		}
		
		needsRepaint = false;
	}
	
	/**
	 * Lays out the edit screen top to bottom: ticker title, the card thumbnail with the recipient
	 * row to its right, the message label, a ruled text area sized to what remains, and the send
	 * row above the soft keys. editFocus decides which row gets the select bar.
	 */
	private void paintEditScreen(Graphics g)
	{
		g.setColor(backgroundColor);
		
		g.fillRect(0, 0, screenWidth, screenHeight);	
		
		paintBackground(g);	
		
		int y = 0;
		
		g.drawImage(headerImage, centerX, y, Graphics.HCENTER | Graphics.TOP);
		
		y += headerImage.getHeight();
				
		for (int i = 0; i < screenWidth; i += tickerImage.getWidth())
		{
			g.drawImage(tickerImage, i, y, Graphics.LEFT | Graphics.TOP);
		}		
		
		drawText(g, strings[3], marginX, y, Graphics.LEFT | Graphics.TOP);
		
		y += (tickerImage.getHeight() + 3);
		
		y += 2;
		
		int thumbPadding = sideMargin;
		
		int thumbX = sideMargin + 2;
		
		// The recipient row starts half a side margin to the right of the thumbnail.
		int recipientBoxX = thumbX + thumbSize + (thumbPadding / 2);
		
		paintThumbnail(this.selectedIndex, g, thumbX - 3, y, false);
		
		int recipientPadding = gapB;
		
		int recipientY = y + recipientPadding * 2;
		
		if (editFocus == 0)
		{
			this.paintSelectBar(g, recipientBoxX, recipientY);
		}
		
		// With focus on send and no number, the recipient bar is drawn only on blinkOn frames, so
		// it flashes every 166 ms or so while the number is empty.
		if (editFocus == 2 && recipientNumber.equals("") && blinkOn)
		{
			paintSelectBar(g, recipientBoxX, recipientY);
		}

		drawText(g, strings[5], recipientBoxX + 6, recipientY + 2, Graphics.LEFT | Graphics.TOP);
		
		if (!recipientNumber.equals(""))
		{
			drawText(g, (strings[5] + mapToFontChars(" " + recipientNumber)), recipientBoxX + 6, recipientY + 2, Graphics.LEFT | Graphics.TOP);
		}

		int scrollX;
		
		// Dotted underline tiled under the recipient row up to the right margin.
		for (scrollX = recipientBoxX; scrollX < screenWidth - scrollImage.getWidth() - 2; scrollX += scrollImage.getWidth())
		{
			g.drawImage(scrollImage, scrollX, recipientY + selectBarImages[0].getHeight(), Graphics.LEFT | Graphics.TOP);
		}

		y += thumbSize + 4;
		
		int textBoxY = y + gapA;
		
		if (editFocus == 1)
		{
			paintSelectBar(g, 1, textBoxY);
		}
		
		if (draftText.equals(""))
		{
			drawText(g, strings[6], thumbPadding + 6, textBoxY + 2, Graphics.LEFT | Graphics.TOP);
		}
		else
		{
			String s = mapToFontChars("Edit text:");
			
			// Uses a built-in label when the language table has no entry 48.
			if (48 < strings.length)
			{
				s = strings[48];
			}
			drawText(g, s, thumbPadding + 6, textBoxY + 2, Graphics.LEFT | Graphics.TOP);
		}
		
		int textEntryHeight = fontHeight + 4;
		
		int textEntryY = textBoxY + textEntryHeight + gapA;
		
		int lineSep = 1;
		
		// Space reserved below the text area: two button rows plus 2 px, rowPad and the height of
		// the down arrow.
		int btnHeight = 2 * textEntryHeight + 2;
		
		btnHeight += rowPad;
		
		int textEntryBottom = btnHeight + arrowImages[1].getHeight();
		
		String wrappedText;
		
		int baseY = 0;
		
		int textAreaHeight = screenHeight - textEntryY - textEntryBottom - fontHeight;
		
		// Each ruled line takes textEntryHeight + 2 px; fontHeight 12 gives 16 + 2 = 18, so a 90
		// px area holds 5 lines.
		int visibleLines = textAreaHeight / (textEntryHeight + 2);
		
		// The clip keeps the draft inside the ruled area so long text cannot spill over the send
		// row.
		g.setClip(0, textEntryY, screenWidth - (thumbPadding * 2), textAreaHeight);
		
		for (int k = 0; k < visibleLines; k++)
		{
			int posY = textEntryY + fontHeight + 3 + (textEntryHeight + lineSep) * k;
			
			for (scrollX = thumbPadding; scrollX < screenWidth - thumbPadding - scrollImage.getWidth(); scrollX += scrollImage.getWidth())
			{
				g.drawImage(scrollImage, scrollX, posY, Graphics.LEFT | Graphics.TOP);
			}
		}
		
		// Mapped here because draftText is stored unmapped.
		wrappedText = mapToFontChars(draftText);

		wrappedText = wrapText(wrappedText, screenWidth - 2 - thumbPadding - 20);
		
		drawText(g, wrappedText, thumbPadding + 6, textEntryY + 2, Graphics.LEFT | Graphics.TOP);

		g.setClip(0, 0, screenWidth, screenHeight);
		
		String [] lines = splitLines(wrappedText);
		
		// When the wrapped draft has more lines than fit, an ellipsis is drawn at the right end of
		// the last visible line.
		if (lines.length > visibleLines)
		{
			drawText(g, mapToFontChars("..."), screenWidth - thumbPadding * 2 - 5, textEntryY + 2 + (textEntryHeight + lineSep) * (visibleLines - 1), Graphics.LEFT | Graphics.TOP);
		}
		
		y = textEntryY + textAreaHeight + 11;
		
		wrappedText = strings[14];
		
		wrappedText = wrapText(wrappedText, screenWidth - (thumbPadding + 6) * 2);
		
		int lineCount =  splitLines(wrappedText).length;
		
		// When the send label wraps, the text is lifted by fontHeight per extra line, a second bar
		// covers the upper line and a divider-coloured band is filled at the original row.
		if (editFocus == 2)
		{
			paintSelectBar(g, 1, y);
			
			if (lineCount > 1)
			{
				paintSelectBar(g, 1, y - fontHeight);
			
				g.setColor(dividerColor);
				
				g.fillRect(2, y, screenWidth - 4, 14);
			}
		}
		
		if (lineCount > 1)
		{
			baseY -= fontHeight * (lineCount - 1);
		}

		drawText(g, wrappedText, thumbPadding + 6, y + baseY + 3, Graphics.LEFT | Graphics.TOP);
		
		paintSoftKeys(g);
	}
	
	/**
	 * Fills with backgroundColor and tiles the optional gradient image along the bottom edge.
	 */
	private void paintBackground(Graphics g)
	{
		g.setColor(backgroundColor);
		
		g.fillRect(0, 0, screenWidth, screenHeight);	
		
		if (gradientImage != null)
		{
			int gradientWidth = gradientImage.getWidth();
			int gradientY = screenHeight - gradientImage.getHeight();
			
			for (int x = 0; x < screenWidth; x += gradientWidth)
			{
				g.drawImage(gradientImage, x, gradientY, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
	
	/**
	 * Draws one list row or the edit-screen thumbnail at (x, y). For an index inside the thumbnail
	 * array it can also draw the item's description with a marquee on the selected row; for any
	 * other index, such as the spotlight indices -2 and -1, it draws the spotlight image chosen by
	 * selectedKind.
	 */
	private void paintThumbnail(int index, Graphics g, int x, int y, boolean drawTxt)
	{
		g.setColor(backgroundColor);
		
		g.fillRect(x, y, thumbSize, thumbSize);
		
		if (index >= 0 && index < thumbnails.length)
		{
			if (drawTxt)
			{
				String s = mapToFontChars(contentItems[categoryIndex][index][0]);
				
				// Column 3 keeps this row's marquee offset between frames as a decimal string;
				// loadCatalogue starts it at "0".
				int dist = Integer.parseInt(contentItems[categoryIndex][index][3]);
				
				int elementW = measureText(s);
				
				// availableW is the width from textStartX to the screen edge; it decides whether
				// the text scrolls and is the clip width for the text.
				int textStartX = x + thumbSize + 8 + 4 + arrowImages[0].getWidth() + 8 + 10;
				
				int availableW = screenWidth - textStartX;
				
				if (elementW > availableW &&
					index == selectedIndex)
				{
					// Restarts the marquee after the text has moved past its end: with elementW
					// 150 and availableW 80 the reset comes once dist exceeds 220, and dist
					// becomes -80 so the text starts again at the right of the column.
					if (dist - elementW > elementW - availableW)
					{
						dist = -availableW;
						contentItems[categoryIndex][index][3] = "" + dist;
					}
					else
					{
					
						if (elementW > (screenWidth - textStartX))
						{
							int scrollSpeed = 30;
							// The shift divides by 1024, so a 50 ms frame moves the text 1 px and
							// a capped 100 ms frame 2 px.
							int move = scrollSpeed * frameDelta;
							dist += move >> 10;
							contentItems[categoryIndex][index][3] = "" + dist; 
						}
					}
				}
				else
				{
				
					// Rows that fit, or are not selected, snap back to offset 0.
					contentItems[categoryIndex][index][3] = "0";
				}
				
				if (index == selectedIndex)
				{
					g.setColor(backgroundColor);
					
					// With focus on the image the thumbnail gets a highlight border; otherwise the
					// select bar runs behind the text.
					if (selectionMode)
					{
						g.setColor(highlightColor);
					}
					
					g.fillRect(x - 2, y - 2, thumbSize + 4, thumbSize + 4);
					
					if (!selectionMode)
					{
						paintSelectBar(g, x + thumbSize + 8, y + 1);
					}
				}
				
				// Unselected rows that overflow get an ellipsis just before the arrow column.
				if (elementW > availableW && index != selectedIndex)
				{
					drawText(g, mapToFontChars("..."), screenWidth - arrowImages[0].getWidth() - 7, y + 2, Graphics.LEFT | Graphics.TOP);
				}
				
				g.setClip(x + thumbSize + 8 + 4, 0, availableW, screenHeight);
				
				drawText(g, s, x + thumbSize + 8 + 4 - dist, y + 2, Graphics.LEFT | Graphics.TOP);
				
				g.setClip(0, 0, screenWidth, screenHeight);
			}

			if (thumbnails[index] != null)
			{
				// On the edit screen the thumbnail always carries the highlight border.
				if (screenState == 8)
				{
					g.setColor(highlightColor);
					
					g.fillRect(x - 2, y - 2, thumbSize + 4, thumbSize + 4);
				}
				
				g.drawImage(thumbnails[index], x, y, Graphics.LEFT | Graphics.TOP);
				
				return;
			}
		}
		else
		{
			
			Image thumbImage = null;
			
			// selectedKind is set by resolveSelectedId when the preview loads, so spotlight cards
			// find their image here.
			if (selectedKind == 1)
			{
				thumbImage = spotlightOneImage;
			}
			else if (selectedKind == 2)
			{
				thumbImage = spotlightTwoImage;
			}
			
			if (screenState == 8)
			{
				g.setColor(highlightColor);
				
				g.fillRect(x - 2, y - 2, thumbSize + 4, thumbSize + 4);
			}
			
			g.drawImage(thumbImage, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	/**
	 * Draws the item list of categoryIndex as rows thumbSize + 7 px tall, scrolled so the selected
	 * row stays in view, then repaints the header and ticker over rows that scrolled under them
	 * and adds the category name and up/down arrows beside the selected row.
	 */
	private final void paintThumbnailGrid(Graphics g)
	{
		g.setColor(backgroundColor);
					
		g.fillRect(0, 0, screenWidth, screenHeight);	
		
		paintBackground(g);	
		
		int y = 0;
		
		g.drawImage(headerImage, centerX, y, Graphics.HCENTER | Graphics.TOP);
		
		y += headerImage.getHeight();
				
		y += tickerImage.getHeight();
		
		int positionA = y;
		
		int height = screenHeight - y;
		
		height -= fontHeight + 4;
		
		y += 2;
		
		int sepHeight = thumbSize + 7;
		
		int scrollY = 0;
		
		int thumbY = 0;
		
		for (int i = 0; i < contentItems[categoryIndex].length; i++)
		{
			// buffer works out to (header + ticker + fontHeight + 4) / 2; once the selected row
			// passes that far below positionA, the list scrolls so the row sits at positionA + 2 +
			// buffer. With thumbSize 75 each row is 82 px.
			int buffer = (screenHeight - height) / 2;

			scrollY = 0;
			
			if (selectedIndex * sepHeight - positionA > buffer)
			{
				scrollY = selectedIndex * sepHeight - buffer;
			}
			
			if (i == selectedIndex)
			{
				thumbY = y - scrollY;
			}
			
			// Each row is painted on its own, so an exception in one row, such as a non-numeric
			// offset in column 3, skips only that row.
			try
			{
				paintThumbnail(i,  g, 5, y - scrollY, true);
			}
			catch (Exception e)
			{
			
			}
				
			// Resets any clip a row paint left set.
			g.setClip(0, 0, screenWidth, screenHeight);
			
			for (int d = sideMargin; d < screenWidth - sideMargin - scrollImage.getWidth(); d += scrollImage.getWidth())
			{
				g.drawImage(scrollImage, d, y + thumbSize + 3 - scrollY, Graphics.LEFT | Graphics.TOP);
			}
			
			y += sepHeight;
		}
		
		// Header and ticker are redrawn last so scrolled rows cannot cover them.
		y = 0;
		
		g.drawImage(headerImage, centerX, 0, Graphics.HCENTER | Graphics.TOP);
		
		y += headerImage.getHeight();
		
		for (int i = 0; i < screenWidth; i += tickerImage.getWidth())
		{
			g.drawImage(tickerImage, i, y, Graphics.LEFT | Graphics.TOP);
		}
		
		drawText(g, categories[categoryIndex][1], marginX, y, Graphics.LEFT | Graphics.TOP);
		
		if (selectedIndex > 0)
		{
			g.drawImage(arrowImages[0], screenWidth - arrowImages[0].getWidth() - 14, thumbY + 6, Graphics.LEFT | Graphics.TOP);
		}
		
		if (selectedIndex < contentItems[categoryIndex].length - 1)
		{
			g.drawImage(arrowImages[1], screenWidth - arrowImages[0].getWidth() - 14, thumbY + 7 + arrowImages[0].getHeight(), Graphics.LEFT | Graphics.TOP);
		}
		
		paintSoftKeys(g);
	}
	
	/**
	 * Draws the frame around the spotlight row: a top edge of left cap, tiled middle and right cap
	 * with a caption image over it, side pieces repeated down thumbSize pixels, and a bottom edge
	 * of two corners with a tiled strip between them.
	 */
	private void paintPromoBox(Graphics g, int y)
	{
		int posX = 0;
		int posY = y;
		
		g.drawImage(promoImages[0], 2, posY, Graphics.LEFT | Graphics.TOP);
		
		posX += 2 + promoImages[0].getWidth();
		
		int limitX = screenWidth - posX - 1;
		
		for (; posX < limitX; posX += promoImages[1].getWidth())
		{
			g.drawImage(promoImages[1], posX, posY, Graphics.LEFT | Graphics.TOP);
		}
		
		g.drawImage(promoImages[2], posX, posY, Graphics.LEFT | Graphics.TOP);
		
		g.drawImage(promoImages[3], (promoImages[0].getWidth()), posY + 4, Graphics.LEFT | Graphics.TOP);
		
		posY += promoImages[2].getHeight();
		
		int bottomY = posY + thumbSize;
		
		int rightX = screenWidth - promoImages[5].getWidth() - 2;

		for (; posY < bottomY; posY += promoImages[5].getHeight())
		{
			g.drawImage(promoImages[5], 2, posY, Graphics.LEFT | Graphics.TOP);
			g.drawImage(promoImages[5], rightX, posY, Graphics.LEFT | Graphics.TOP);
		}
		
		g.drawImage(promoImages[6], 2, posY, Graphics.LEFT | Graphics.TOP);
		
		posX = 2 + promoImages[6].getWidth();
		
		// The bottom strip is shifted so its lower edge lines up with the corners'; the shift is
		// undone before the right corner is drawn.
		posY += (promoImages[6].getHeight() - promoImages[4].getHeight());
		
		limitX = screenWidth - posX - 1;
		
		for (; posX < limitX; posX += promoImages[4].getWidth())
		{
			g.drawImage(promoImages[4], posX, posY, Graphics.LEFT | Graphics.TOP);
		}
		
		posY -= (promoImages[6].getHeight() - promoImages[4].getHeight());
		

		g.drawImage(promoImages[7], posX, posY, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Draws the main menu: the ticker text sliding through the strip, the promo frame holding the
	 * two spotlight thumbnails, then the category names followed by two extra rows, strings[10]
	 * and strings[8], which lead to states 16 and 17. The list scrolls so the selected row stays
	 * near the middle of the space above the soft keys.
	 */
	private void paintCategoryScreen(Graphics g)
	{
		g.setColor(backgroundColor);
					
		g.fillRect(0, 0, screenWidth, screenHeight);	
		
		paintBackground(g);
		
		
		int positionY = 0;
		
		g.drawImage(headerImage, centerX, positionY, Graphics.HCENTER | Graphics.TOP);
		
		positionY += headerImage.getHeight();
				
		for (int i = 0; i < screenWidth; i += tickerImage.getWidth())
		{
			g.drawImage(tickerImage, i, positionY, Graphics.LEFT | Graphics.TOP);
		}		
		
		drawText(g, statusText, screenWidth - scrollX, positionY, Graphics.LEFT | Graphics.TOP);
		
		positionY += rowPad + 2;
		
		positionY += fontHeight;
		
		paintPromoBox(g, positionY);
		
		positionY += promoImages[0].getHeight() + 6;
		
		g.setColor(highlightColor);
		
		if (spotlightOneImage != null)
		{
			// The spotlight cards are selected with indices -2 and -1; the selected one gets a
			// highlight square 2 px larger on each side.
			if (selectedIndex == -2)
			{
				g.fillRect(centerX - thumbSize - 15 - 2, positionY - 2, thumbSize + 4, thumbSize + 4);
			}
			
			g.drawImage(spotlightOneImage, centerX - thumbSize - 15, positionY, Graphics.LEFT | Graphics.TOP);
		}
		
		if (spotlightTwoImage != null)
		{
			if (selectedIndex == -1)
			{
				g.fillRect(centerX + 15 - 2, positionY - 2, thumbSize + 4, thumbSize + 4);
			}
			
			g.drawImage(spotlightTwoImage, centerX + 15, positionY, Graphics.LEFT | Graphics.TOP);
		}
		
		positionY += thumbSize + 10;
		
		int btnHeight = fontHeight + 4;
		
		btnHeight += 2;
		
		int textAreaHeight = screenHeight - positionY - btnHeight;
		
		positionY += rowPad / 2;
		
		g.setClip(0, positionY, screenWidth, textAreaHeight - rowPad);
		
		g.setClip(0, positionY + 2, screenWidth, screenHeight);
		
		int y = positionY;
		
		int offset = 0;
		
		for (int i = 0; i < categories.length; i++)
		{
			// offset keeps the selected row near half the area: with fontHeight 12, rowPad 8 and
			// textAreaHeight 80, row 5 lies 100 px down, past the 40 px buffer, so the list shifts
			// up 60 px.
			int buffer = (textAreaHeight) / 2;

			offset = 0;
			
			if (selectedIndex * (fontHeight + rowPad) > buffer)
			{
				offset = selectedIndex * (fontHeight + rowPad) - buffer;
			}
			
			String s = categories[i][1];
			
			if (i == selectedIndex)
			{
				paintSelectBar(g, 0, y + 1 - offset);
				
				// Both arrows are drawn beside the selected row wherever it is in the list.
				g.drawImage(arrowImages[0], screenWidth - arrowImages[0].getWidth() - sideMargin - 4, y - offset + 6, Graphics.LEFT | Graphics.TOP);
				g.drawImage(arrowImages[1], screenWidth - arrowImages[1].getWidth() - sideMargin - 4, y - offset + 7 + arrowImages[1].getHeight(), Graphics.LEFT | Graphics.TOP);
			}
			
			drawText(g, s, sideMargin, y - offset + 2, Graphics.LEFT | Graphics.TOP);
			
			y += fontHeight + rowPad;
			
			for (int d = sideMargin; d < screenWidth - sideMargin - scrollImage.getWidth(); d += scrollImage.getWidth())
			{
				g.drawImage(scrollImage, d, y, Graphics.LEFT | Graphics.TOP);
			}
		}
		
		String s = strings[10];
		
		// Index categories.length selects the first extra row and categories.length + 1 the
		// second, the same rule updateState uses in state 1.
		if (categories.length == selectedIndex)
		{
			paintSelectBar(g, 0, y + 1 - offset);
			
			g.drawImage(arrowImages[0], screenWidth - arrowImages[0].getWidth() - sideMargin - 4, y - offset + 6, Graphics.LEFT | Graphics.TOP);
			g.drawImage(arrowImages[1], screenWidth - arrowImages[1].getWidth() - sideMargin - 4, y - offset + 7 + arrowImages[1].getHeight(), Graphics.LEFT | Graphics.TOP);
		}
												
		drawText(g, s, sideMargin, y - offset + 2, Graphics.LEFT | Graphics.TOP);
			
		y += fontHeight + rowPad;
		
		s = strings[8];
		
		if (categories.length + 1 == selectedIndex)
		{
			paintSelectBar(g, 0, y + 1 - offset);
			
			g.drawImage(arrowImages[0], screenWidth - arrowImages[0].getWidth() - sideMargin - 4, y - offset + 6, Graphics.LEFT | Graphics.TOP);
			g.drawImage(arrowImages[1], screenWidth - arrowImages[1].getWidth() - sideMargin - 4, y - offset + 7 + arrowImages[1].getHeight(), Graphics.LEFT | Graphics.TOP);
		}
		
		drawText(g, s, sideMargin, y - offset + 2, Graphics.LEFT | Graphics.TOP);
		
		g.setClip(0, 0, screenWidth, screenHeight);
		
		paintSoftKeys(g);
	}
	
	/**
	 * Draws the soft-key bar and its labels: the right label is picked by state and right-aligned
	 * 3 px from the edge, the left label is drawn at x 3. States 12 and 24 get no right label, 16,
	 * 17 and 20 no left label, and 21 uses its own pair.
	 */
	private void paintSoftKeys(Graphics g)
	{
		String rsk = strings[2];
		
		String lsk = strings[1];
		
		int rightX = measureText(rsk);
		
		paintSoftKeyBar(g, screenHeight - softKeyImage.getHeight());
		
		int padding = 0;
		
		rsk = strings[1];
		
		if (screenState == 21)
		{
			rsk = strings[45];
		}
		else if (screenState == 1 || screenState == 20 || screenState == 25 || screenState == 18)
		{
			rsk = strings[12];
		}
		else if (screenState == 7 || screenState == 4)
		{
			rsk = strings[0];
		}
		
		
		rightX = screenWidth - measureText(rsk) - 3;
		
		// Labels sit fontHeight + 6 px above the bottom, on the bar.
		int softKeyY = screenHeight - fontHeight - 6;
		
		if (screenState != 12 && screenState != 24)
		{
			drawText(g, rsk, rightX, softKeyY, Graphics.LEFT | Graphics.TOP);	
		}
			
		if (screenState == 21)
		{
			drawText(g, strings[46], 3, softKeyY, Graphics.LEFT | Graphics.TOP);

			return;
		}
		
		if (screenState == 17 || screenState == 16 || screenState == 20)
		{
			return;
		}	
		
		if (screenState == 12 || screenState == 10 || screenState == 18 || screenState == 24 || screenState == 25)
		{
			lsk = strings[17];
		}
		else
		{
			lsk = strings[2];
		}
			
		drawText(g, lsk, padding + 3, softKeyY, Graphics.LEFT | Graphics.TOP);
	}
	
	private void paintSoftKeyBar(Graphics g, int y)
	{
		if (softKeyImage != null)
		{
			for (int x = 0; x < screenWidth; x += softKeyImage.getWidth())
			{
				g.drawImage(softKeyImage, x, y , Graphics.LEFT | Graphics.TOP);
			}
		}
	}
	
	/**
	 * Draws a bar from x to the right screen edge: left cap, the middle tile repeated until the
	 * right cap fits, then the right cap where the tiles stopped.
	 */
	private void paintSelectBar(Graphics g, int x, int y)
	{
		g.drawImage(selectBarImages[0], x, y, Graphics.LEFT | Graphics.TOP);
		
		int l = x + selectBarImages[0].getWidth();
		
		int centerLength = screenWidth - selectBarImages[2].getWidth() - 1;
		
		for (; l < centerLength; l += selectBarImages[1].getWidth())
		{
			g.drawImage(selectBarImages[1], l, y, Graphics.LEFT | Graphics.TOP);
		}
		
		g.drawImage(selectBarImages[2], l, y, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Asks the platform to open url with the registration code and catalogue id appended as query
	 * parameters, waits 75 ms, then destroys the MIDlet whether or not the request succeeded.
	 */
	private void openUrlAndExit(String url)
	{
		try
		{	
			app.platformRequest(url + "?reg=" + regCode + "&cid=" + catalogueId);
			
			Thread.sleep(75);
		}
		catch (Exception e)
		{
			
		}
		
		app.destroyApp(true);
		app.notifyDestroyed();
	}
	
	/**
	 * Advances the state machine once per loop of run from the key flags; most cases clear the
	 * flags they act on, so one press gives one step. Several cases do blocking network and
	 * record-store work inline, and paints wait on the renderFrame lock until it returns.
	 */
	private void updateState(long delta)
	{
		// nothing is updated while the screen is landscape or square
		if (screenState != 0 && getWidth() % getHeight() < Math.min(getWidth(), getHeight()))
		{
			return;
		}
		
		switch (screenState)
		{
			case 0 :
			
				// The state is set to 1 before initialize, so the 18 or 20 that initialize may
				// choose overrides it.
				screenState = 1;
				
				initialize();
				
				progressGauge.setValue(100);
				
				break;
				
			case 1 :
			
				// The ticker moves (60 * frameDelta) >> 10 px per update, e.g. 1 px for a 20 ms
				// frame and 5 px for the capped 100 ms; it wraps once the text has crossed the
				// screen and moved its own width further.
				int beforeScrollWidth = measureText(statusText);
				
				int totalScrollWidth = beforeScrollWidth + screenWidth;
				
				int scrollSpeed = 60;
				
				int move = scrollSpeed * frameDelta;
				
				scrollX += move >> 10;
				
				if (scrollX > totalScrollWidth)
				{
					scrollX = 0;
				}
				
				// Fire or left soft key opens the selected entry: a spotlight (negative index)
				// goes to the preview loader, state 6, a category to the thumbnail loader, state
				// 9, and the two extra rows to text pages 16 and 17 with selectedIndex reset to
				// serve as the scroll line.
				if (firePressed || softKeyLeftPressed)
				{
					progressGauge.setValue(0);
				
					if (categories == null || categories.length == 0)
					{
						commandListener.commandAction(cmdBack, this);
					}
					else
					{
						if (selectedIndex < 0)
						{
							app.setStatus(strings[33]);
							
							screenState = 6;
						}
						else if (selectedIndex < categories.length)
						{
							screenState = 9;
						}
						else if (selectedIndex == categories.length)
						{
							selectedIndex = 0;
							screenState = 16;
						}
						else if (selectedIndex == categories.length + 1)
						{
							selectedIndex = 0;
							screenState = 17;
						}
					}
					
					firePressed = false;
					softKeyLeftPressed = false;
				}
				else if (softKeyRightPressed)
				{
					// Right soft key on the menu opens state 21.
					screenState = 21;
					softKeyRightPressed = false;
				}
				else if (upPressed || leftPressed)
				{
					// Up or left steps back through -2 .. categories.length + 1 and wraps from -2
					// to the last extra row; down or right wraps the other way.
					if (selectedIndex > -2)
					{
						selectedIndex--;
					}
					else
					{
						if (categories != null)
						{
							selectedIndex = categories.length + 1;
						}
					}
					
					upPressed = false;
					leftPressed = false;
				}
				else if (downPressed || rightPressed)
				{
					if (categories != null && selectedIndex < categories.length + 1)
					{
						selectedIndex++;
					}
					else
					{
						selectedIndex = -2;
					}
					
					downPressed = false;
					rightPressed = false;
				}
				
				break;
				
			case 4 :
			
				// Up and down wrap around the item list.
				if (upPressed)
				{
					if (selectedIndex > 0)
					{
						selectedIndex--;
					}
					else
					{
						selectedIndex = contentItems[categoryIndex].length - 1;
					}
					
					upPressed = false;
				}
				
				if (downPressed)
				{
					if (selectedIndex < contentItems[categoryIndex].length - 1)
					{
						selectedIndex++;
					}
					else
					{
						selectedIndex = 0;
					}
					
					downPressed = false;
					rightPressed = false;
				}
				
				// Left moves focus onto the thumbnail, right back onto the text.
				if (leftPressed)
				{
					selectionMode = true;
					leftPressed = false;
				}
				
				if (rightPressed)
				{
					selectionMode = false;
					rightPressed = false;
				}
				
				// Selecting goes to the edit screen when the image has focus and to the preview
				// loader otherwise; every thumbnail except the selected one is dropped first,
				// since later screens draw only that one.
				if (firePressed || softKeyLeftPressed)
				{
					if (selectionMode)
					{
						screenState = 8;
					}
					else
					{
						screenState = 6;
					}
					
					for (int i = 0; i < thumbnails.length; i++)
					{
						if (i != selectedIndex)
						{
							thumbnails[i] = null;
						}
					}
					
					System.gc();
					
					firePressed = false;
					softKeyLeftPressed = false;
				}
				
				if (softKeyRightPressed)
				{
					resetState();
				}
				
				break;
			
			// Blocking load of the selected category's thumbnails; loadContentThumbnails itself
			// switches to state 4 or 20.
			case 9 :
				
				app.setStatus(strings[35]);
			
				progressGauge.setValue(0);
			
				commandListener.commandAction(cmdSend, this);
			
				loadContentThumbnails();
				
				progressGauge.setValue(100);

				break;
			
			// State 7 is set before the load so loadSelectedImage can still switch to 20 on
			// failure.
			case 6:
				
				app.setStatus(strings[33]);
			
				progressGauge.setValue(0);
			
				commandListener.commandAction(cmdSend, this);
				
				app.setStatus(strings[33]);
			
				screenState = 7;
				
				loadSelectedImage();
				
				firePressed = false;
				softKeyLeftPressed = false;
				
				progressGauge.setValue(100);
				
				break;
				
			case 7 :			
			
				// Moves to the next GIF frame once frameTimer passes the decoder's delay for the
				// current frame, wrapping after the last one.
				if (frameTimer > gifDecoder.getFrameDelay(frameIndex))
				{
					frameIndex++;
					frameTimer = 0;
					
					if (frameIndex >= frameCount)
					{
						frameIndex = 0;
					}
				
					currentFrame = gifDecoder.getFrameImage(frameIndex);
				}
			
				if (firePressed || softKeyLeftPressed)
				{
					screenState = 8;
					
					firePressed = false;
					softKeyLeftPressed = false;
				}
				
				// Right soft key leaves the preview. For a catalogue item the category's
				// thumbnails are reloaded, which needs selectedIndex to hold the category index
				// during the call, and the list restarts at item 0; state 5 lasts only until that
				// call sets 4. For a spotlight the menu is shown again.
				if (softKeyRightPressed)
				{
					firePressed = false;
					softKeyLeftPressed = false;
					softKeyRightPressed = false;
					selectionMode = false;
					scrollX = 0;
					
					gifDecoder = null;
					
					System.gc();
					
					if (selectedKind == 0)
					{
						app.setStatus(strings[35]);
							
						screenState = 5;
						
						progressGauge.setValue(0);
				
						commandListener.commandAction(cmdSend, this);
						
						selectedIndex = categoryIndex;
						
						loadContentThumbnails();
						
						selectedIndex = 0;
						
						editFocus = 0;
						
						progressGauge.setValue(100);
					}
					else
					{
						softKeyLeftPressed = false;
						
						softKeyRightPressed = false;
						
						selectionMode = false;
						
						screenState = 1;
						
						resetState();
					}
				}
				
				break;
				
			case 8 :
			
				// Up/left and down/right cycle editFocus through 0, 1 and 2 with wrap-around.
				if (upPressed || leftPressed)
				{
					if (editFocus > 0)
					{
						editFocus--;
					}
					else
					{
						editFocus = 2;
					}
					
					upPressed = false;
					leftPressed = false;
				}
				
				if (downPressed || rightPressed)
				{
					if (editFocus < 2)
					{
						editFocus++;
					}
					else
					{
						editFocus = 0;
					}
					
					downPressed = false;
					rightPressed = false;
				}
			
				if (firePressed || softKeyLeftPressed)
				{
					firePressed = false;
					softKeyLeftPressed = false;
					
					// Fire on a field hands the matching command to the listener and moves focus
					// on, so the number is followed by the text and then send.
					if (editFocus == 0)
					{
						commandListener.commandAction(cmdEnterNumber, this);
						editFocus++;
					}
					else if (editFocus == 1)
					{
						commandListener.commandAction(cmdEnterText, this);
						editFocus++;
					}
					else if (editFocus == 2 && !recipientNumber.equals(""))
					{
						editFocus = 0;
						firePressed = false;
						softKeyLeftPressed = false;
						softKeyRightPressed = false;
						
						if (autoStart)
						{
							app.setStatus(strings[36]);
							
							commandListener.commandAction(cmdSend, this);
							
							screenState = 24;
							
							sendMessage(recipientNumber);
							
							selectedIndex = 0;
							
							selectedKind = 0;
							editFocus = 0;
							scrollX = 0;
							
							progressGauge.setValue(100);
						}
						else
						{
							editFocus = 0;
							
							screenState = 10;
						}
					}
				}
				
				if (softKeyRightPressed)
				{
					softKeyRightPressed = false;
					
					resetState();
				}
			
				break;
			
			case 16 :
			case 17 :
			{
				String content = "";
				
				if (screenState == 17)
				{
					content = strings[9];
				}
				else if (screenState == 16)
				{	
					content = strings[11];	
				}
				else if (screenState == 18)
				{
					content = strings[30];
				}
				
				content = wrapText(content, screenWidth - 15);
				
				String [] lines = splitLines(content);
				
				// Scrolling stops at lines.length - visibleLines, with visibleLines = centerY /
				// fontHeight: 30 lines, centerY 104 and fontHeight 13 give 8 visible lines and a
				// last start line of 22.
				int visibleLines = centerY / fontHeight;
				
				// keys stay pressed until released, so held keys keep scrolling
				if (upPressed)
				{
					if (selectedIndex > 0)
					{
						selectedIndex--;
					}
				}
				else if (downPressed && selectedIndex < lines.length - visibleLines)
				{
					selectedIndex++;
				}
				
				canScrollDown = false;
				canScrollUp = false;
				
				if (selectedIndex > 0)
				{
					canScrollUp = true;
				}
				
				if (selectedIndex < lines.length - visibleLines)
				{
					canScrollDown = true;
				}
			
				// Fire or right soft key returns to the menu.
				if (firePressed || softKeyRightPressed)
				{
					resetState();
				}
				
				break;
			}
				
			case 18 :
			{
				// Fire or left soft key opens replaceUrl and exits; right soft key hands cmdBack
				// to the listener.
				if (firePressed || softKeyLeftPressed)
				{
					openUrlAndExit(replaceUrl);
				}
				else if (softKeyRightPressed)
				{
					commandListener.commandAction(cmdBack, this);
				}
				
				String content = wrapText(interstitialText, screenWidth - 15);
				
				String [] lines = splitLines(content);
				
				int visibleLines = centerY / fontHeight;
				
				if (upPressed)
				{
					if (selectedIndex > 0)
					{
						selectedIndex--;
					}
				}
				else if (downPressed && selectedIndex < lines.length - visibleLines)
				{
					selectedIndex++;
				}
				
				canScrollDown = false;
				canScrollUp = false;
				
				if (selectedIndex > 0)
				{
					canScrollUp = true;
				}
				
				if (selectedIndex < lines.length - visibleLines)
				{
					canScrollDown = true;
				}
				
				break;
			}
				
			case 20 :
			
				// Fire or either soft key on the error screen hands cmdBack to the listener.
				if (firePressed || softKeyLeftPressed || softKeyRightPressed)
				{
					commandListener.commandAction(cmdBack, this);
				}
				
				break;
				
				
			case 21:
				
				// Fire or left soft key sends cmdBack; right soft key returns to the menu.
				if (firePressed || softKeyLeftPressed)
				{
					commandListener.commandAction(cmdBack, this);
				}
				else if (softKeyRightPressed)
				{
					resetState();
				}
			
				break;
				
			case 24:
			
				// Any of these keys dismisses the send result and returns to the menu.
				if (firePressed || softKeyLeftPressed || softKeyRightPressed)
				{
					resetState();
				}
			
				break;
		}
	}
	
	/**
	 * Builds the text and GIF parts, reports the send to the server, then sends a multipart MMS to
	 * number. The outcome is left in statusText for state 24: strings[24] when the parts cannot be
	 * built or an IOException occurs, strings[26] when the server answers -1 or on an unexpected
	 * error, strings[23] when the message is too large, strings[25] on a security refusal and
	 * strings[32] on success.
	 */
	private void sendMessage(String number)
	{	
		boolean supported = prepareAttachments();
		
		if (supported)
		{
			try
			{
				InputStream in = null;
			
				try
				{
					// report the sent card to the server
					in = HttpClient.fetchStream("http://www.greetings.example", "threese/?id=" + cardId +
													"&v=" + catalogVersion + 
													"&t=" + regCode + 
													"&rnd=" + nextRandom(99999), "text/html");
									
					StringBuffer b = new StringBuffer(); 
					
					int c = 0;
					while ((c = in.read()) != -1)
					{
						b.append((char)c);
					}
					
					in.close();
					
					String response = b.toString();
					
					// A reply of "-1" stops before any message is created.
					if (response.equals("-1"))
					{
						statusText = strings[26];
						return;
					}
									
					in.close();	
					System.gc();
				}
				catch (SecurityException e)
				{
					// A refused HTTP connection sets the error state with strings[51] and sending
					// continues; other report failures are printed and sending continues as well.
					screenState = 20;
					errorText = strings[51];
				}	
				catch (Exception e)
				{
					System.out.println("Exception e " + e);
				}
			
				String address = "mms://" + number;
				
				MessageConnection messageConnection = (MessageConnection) Connector.open(address);
				MultipartMessage message = (MultipartMessage) messageConnection.newMessage(MessageConnection.MULTIPART_MESSAGE);
				
				message.setAddress(address);
				
				String subject = ""; 
				
				// The subject is the card's raw description; selectedKind 1 and 2 take the
				// spotlight descriptions.
				if (selectedKind < 1)
				{
					subject = contentItems[categoryIndex][selectedIndex][0];
				}
				else if (selectedKind == 1)
				{
					subject = spotlightOneDescription;
				}
				else if (selectedKind == 2)
				{
					subject = spotlightTwoDescription;
				}
				
				message.setSubject(subject);
			
				MessagePart [] parts = getAttachmentParts();
							
				if (parts != null)
				{
					for (int d = 0 ; d < parts.length; d++)
					{
						message.addMessagePart(parts[d]);
					}
				}
				
				messageConnection.send(message);
				
				// The draft and recipient are cleared only when the language table has a nonempty
				// entry 32.
				if (32 <= strings.length && !strings[32].equals(""))
				{
					statusText = strings[32];
					draftText = "";
					recipientNumber = "";
				}
				
				return;
			}
			catch (SizeExceededException e) 
			{
				statusText = strings[23];
				return;
			}
			catch (IOException e) 
			{
				
			}
			catch (SecurityException e)
			{
				statusText = strings[25];
				return;
			}
			catch (Exception e) 
			{
				statusText = strings[26];
				return;
			}
		}
		
		statusText = strings[24];
	}
	
	/**
	 * Rebuilds attachmentParts as two parts, the UTF-8 draft text as id0 and the card GIF as id1,
	 * and returns true only when both were built. The GIF comes from the single-record store G
	 * when its key matches the card id; otherwise it is downloaded, stored there and read back.
	 */
	private boolean prepareAttachments()
	{
		boolean flag = false;
		
		// part one is the message text, part two the card image
		
		try
		{
			attachmentParts = new Vector();
			
			int index = 0;
			
			String mimeType = "text/plain";
			String charSet = "UTF-8";
			
			
			byte [] v = draftText.getBytes(charSet);
			
			MessagePart textPart = new MessagePart(v, 
													0, 
													v.length,
													mimeType,  
													"id" + index, 
													"Message", 
													charSet);
			
			attachmentParts.addElement(textPart);
			
			index++;
			
			// Also sets cardId and selectedKind, which sendMessage then uses for the report and
			// the subject.
			String contentId = resolveSelectedId();
			
			DataInputStream in = readFromRecordStore("G", contentId);
			
			if (in == null)
			{
				in = HttpClient.fetchStream(Config.url, "ECARDS1.5/Swedish/xml/fetchImage.php?id=" + cardId + 
								"&f=" + imageFileName + 
								"&rnd=" + nextRandom(99999) + 
								"&t=" + regCode, "image/gif");
								
				saveToRecordStore(in, "G", contentId);
				
				in = readFromRecordStore("G", contentId);
			}
			
			// No GIF from either source switches to the error screen and reports failure.
			if (in == null)
			{
				screenState = 20;

				return false;
			}
			
			ByteArrayOutputStream buf = new ByteArrayOutputStream(); 
			DataOutputStream dos = new DataOutputStream(buf);
			
			int read = 0;
			
			int bufferSize = 512;
				
			byte [] bytes = new byte [bufferSize];
						
			// Copies the stream in 512-byte chunks until read reports the end.
			while ((read = in.read(bytes)) > 0)
			{
				dos.write(bytes, 0, read);
			}		
			
			dos.flush();
			dos.close();
			
			bytes = buf.toByteArray();
			
			MessagePart mediaPart = new MessagePart(bytes, 
													0, 
													bytes.length,
													"image/gif",  
													"id" + index, 
													"ecard.gif", 
													null);
			
			attachmentParts.addElement(mediaPart);
			
			flag = true;
		}
		catch (Exception e)
		{
		
		}
		
		return flag;
	}
	
	/**
	 * Copies the parts built by prepareAttachments into an array in their order: text, then image.
	 */
	private MessagePart [] getAttachmentParts()
	{
		MessagePart [] parts = new MessagePart[attachmentParts.size()];
		attachmentParts.copyInto(parts);
		return parts;
	}
	
	/**
	 * Loads the thumbnails of category selectedIndex into a fresh array and switches to the list,
	 * state 4, with the first item selected; selectedIndex must hold a category index on entry.
	 * Each thumbnail goes through loadImage, so it may come from resources, the category's CA
	 * store or the network; a security refusal sets errorText and the load stops on the error
	 * screen.
	 */
	private void loadContentThumbnails()
	{
		Integer.parseInt(categories[selectedIndex][0]);
								
		categoryIndex = selectedIndex;
		
		if (thumbnails != null)
		{
			for (int i = 0; i < thumbnails.length; i++)
			{
				thumbnails[i] = null;
			}
		}
		
		thumbnails = new Image[contentItems[categoryIndex].length];
		
		firePressed = false;
		softKeyLeftPressed = false;
		selectionMode = false;
		
		// State 4 is set before the loop so a failed load can still replace it with 20.
		screenState = 4;
		
		selectedIndex = 0;
										
		for (int i = 0; i < contentItems[categoryIndex].length; i++)
		{
			String contentId = contentItems[categoryIndex][i][4];
									
			try
			{
				Image thumbnail = loadImage(contentId, thumbFileName, "" + categoryIndex);
				
				thumbnails[i] = thumbnail;
				
				if (errorText != null)
				{
					screenState = 20;
					return;
				}
				
			}
			catch (Exception e)
			{
				System.out.println("problem switching mode " + e);
			}
		}
	}
	
	/**
	 * Maps selectedIndex to the card id: -2 and -1 take the spotlight ids and set selectedKind to
	 * 1 or 2; any other index reads column 4 of that item in categoryIndex and leaves selectedKind
	 * as it is.
	 */
	private String resolveSelectedId()
	{
		if (selectedIndex == -2)
		{
			cardId = "" + spotlightOneId;
			selectedKind = 1;
		}
		else if (selectedIndex == -1)
		{
			cardId = "" + spotlightTwoId;
			selectedKind = 2;
		}
		else
		{
			cardId = contentItems[categoryIndex][selectedIndex][4];
		}
		
		return cardId;
	}
	
	/**
	 * Gets the selected card's GIF from store G or the network and decodes it; on success
	 * currentFrame holds the first frame and frameCount the number of frames, and any failure sets
	 * state 20. A cached GIF is still followed by a 2000 ms pause.
	 */
	private final void loadSelectedImage()
	{
		resolveSelectedId();
								
		try
		{			
			DataInputStream in = readFromRecordStore("G", cardId);
			
			if (in != null)
			{
				try
				{
					Thread.sleep(2000);
				}
				catch (Exception e)
				{
					
				}
			}
			else
			{
				in = HttpClient.fetchStream(Config.url, "ECARDS1.5/Swedish/xml/fetchImage.php?id=" + cardId + 
									"&f=" + imageFileName + 
									"&rnd=" + nextRandom(99999) +
									"&t=" + regCode, "image/gif");
				
				saveToRecordStore(in, "G", cardId);					
				
				in = readFromRecordStore("G", cardId);
			}
			
			System.gc();
								
			if (in != null)
			{	
				gifDecoder = new GifDecoder(0);
								
				int status = gifDecoder.decode(in);
								
				// A decode status of 0 is the only success value handled; anything else shows the
				// error screen.
				if (status == 0)
				{
					currentFrame = gifDecoder.getImage();
					frameCount = gifDecoder.frameCount;
				}
				else
				{
					screenState = 20;
				}
			}
			else
			{
				screenState = 20;
			}
			
			in.close();
			System.gc();
		}
		catch (SecurityException e)
		{
			screenState = 20;
			errorText = strings[51];
		}
		catch (Exception e)
		{	
			screenState = 20;
		}	
	}
	
	/**
	 * Replaces store rmsName with a single record: the key written with writeUTF, followed by
	 * every remaining byte of in. When the delete succeeds or the store did not exist, the fresh
	 * store gives this record ID 1, the ID readFromRecordStore reads, and only one entry is kept
	 * per store. Failures are swallowed.
	 */
	private static void saveToRecordStore(DataInputStream in, String rmsName, String name)
	{
		// The key goes through the same HttpClient.replace call as in readFromRecordStore, so
		// stored and looked-up keys match.
		name = HttpClient.replace(name, " ", "+");
		
		try
		{
			RecordStore.deleteRecordStore(rmsName);
		}
		catch (Exception e)
		{
			
		}
		
		RecordStore rs = null;
		
		try 
		{
			rs = RecordStore.openRecordStore(rmsName, true);
									
			ByteArrayOutputStream buf = new ByteArrayOutputStream(); 
			DataOutputStream dos = new DataOutputStream(buf);
			
			dos.writeUTF(name);
			
			int read = 0;
			
			int bufferSize = 512;
				
			byte [] bytes = new byte [bufferSize];
				
			while ((read = in.read(bytes)) > 0)
			{
				dos.write(bytes, 0, read);
			}		
			
			dos.flush();
			dos.close();
			
			bytes = buf.toByteArray();
								
			rs.addRecord(bytes, 0, bytes.length);
			
			buf.close();
		}				
		catch (Exception e)
		{
			
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
			}
			catch (Exception e)
			{
				
			}
		}
	}
	
	/**
	 * Returns a stream positioned just after the key when record 1 of rmsName carries the given
	 * key, and null when the key differs or the store or record is missing. The stream reads the
	 * byte array returned by getRecord, so closing the store in finally does not affect it.
	 */
	private static DataInputStream readFromRecordStore(String rmsName, String name)
	{
		name = HttpClient.replace(name, " ", "+");
		
		RecordStore rs = null;							
		DataInputStream dis = null;
		ByteArrayInputStream bais;
		byte [] record; 
		
		try
		{
			rs = RecordStore.openRecordStore(rmsName, true);
			
			record = rs.getRecord(1);
						
			bais = new ByteArrayInputStream(record);			 
			dis = new DataInputStream(bais);
			
			String keyName = dis.readUTF();
			
			if (keyName.equals(name))
			{
				return dis;
			}
		}
		catch (InvalidRecordIDException e)
		{
			
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			try 
			{
				if( rs != null )
				{
			        rs.closeRecordStore();
				}
			}
			catch( Exception e ) 
			{
        	    
       	 	}
	    }
		
		return null;
	}
	
	/**
	 * Returns to the menu, state 1, with selection, focus, mode, fire and soft-key flags and the
	 * ticker reset, and drops the GIF decoder; statusText goes back to updateText, replacing any
	 * send result.
	 */
	private final void resetState()
	{
		firePressed = false;
		softKeyLeftPressed = false;
		softKeyRightPressed = false;
		selectionMode = false;
		selectedIndex = 0;
		selectedKind = 0;
		editFocus = 0;
		statusText = updateText;
		scrollX = 0;
		screenState = 1;
		
		gifDecoder = null;
	}
	
	/**
	 * Runs once from state 0: loads language strings, /info settings, the font and saved settings,
	 * obtains a registration code, loads images and the catalogue, then picks the app-replacement
	 * screen or a background thumbnail refresh. readConfigResource must run before loadFont
	 * because glyphGap feeds the glyph advances, and the font must load before any string is
	 * mapped. Any exception ends on state 20.
	 */
	private void initialize()
	{	
		progressGauge.setValue(0);
		
		app.loadSettings();
		
		loadStrings(progressGauge);
		
		try
		{
			readConfigResource();
			
			loadFont();
			
			// Maps the language table to glyph codes once; entries 18, 19, 20 and 50 stay as plain
			// text.
			for (int i = 0; i < strings.length; i++)
			{
				if (i == 18 || i == 19 || i == 20 || i == 50)
				{
					continue;
				}
				
				strings[i] = mapToFontChars(strings[i]);
			}
			
			loadSettings();
			
			// regCode comes from the saved settings first, then the REG application property, then
			// a server request whose whole response body becomes the code and is saved.
			if (regCode == null || regCode.equals(""))
			{
				
				try
				{
					regCode = app.getAppProperty("REG");
				}
				catch (Exception e)
				{
				
				}
				
				if (regCode == null || regCode.equals(""))
				{
					try
					{
						// request a registration code from the server
						
						InputStream in = HttpClient.fetchStream(Config.url, "ECARDS1.5/Swedish/xml/reg.php?" + "rnd=" + nextRandom(99999), "text/html");
						
						StringBuffer b = new StringBuffer(); 
						
						int c = 0;
						while ((c = in.read()) != -1)
						{
							b.append((char)c);
						}

						in.close();	
						
						regCode = b.toString();
						
						saveSettings();
					}
					catch (Exception e)
					{
						System.out.println("Exception e " + e);
					}
				}
			}
					
			loadImages();
		
			loadCatalogue();
			
			boolean download = false;
			
			// Compares the first two dot-separated numbers of Config.version and the catalogue's
			// appversion; both need at least two dots or parsing throws and the error screen
			// shows. For example 1.4.2 against 1.5.0 gives equal majors and 5 > 4, so the
			// replacement path runs; the third number is ignored.
			if (!remoteAppVersion.equals(""))
			{
				int index1 = Config.version.indexOf(".");
				int major1 = Integer.parseInt(Config.version.substring(0, index1));
				int minor1 = Integer.parseInt(Config.version.substring(index1 + 1, Config.version.indexOf(".", index1 + 1)));
				
				int index2 = remoteAppVersion.indexOf(".");
				int major2 = Integer.parseInt(remoteAppVersion.substring(0, index2));
				int minor2 = Integer.parseInt(remoteAppVersion.substring(index2 + 1, remoteAppVersion.indexOf(".", index2 + 1)));
				
				if (major2 > major1)
				{
					download = true;
				}
				else if (major2 == major1 && minor2 > minor1)
				{
					download = true;
				}
			}
			
			// Spacing scales with the screen: 176 x 208 gives rowPad 8, gapA 4, gapB 6 and
			// sideMargin 8.
			rowPad = screenHeight / 24;
			
			gapA = screenHeight / 44;
			
			gapB = screenHeight / 31;
			
			sideMargin = screenWidth / 22;
						
			// A newer application version fetches catinfo, whose texts and replacement URL are
			// saved, and shows state 18.
			if (download)
			{
				String scriptName = "ECARDS1.5/Swedish/xml/catInfo.php";
				
				DataInputStream in = HttpClient.fetchStream(Config.url, scriptName + 
													"?rnd=" + nextRandom(99999) + 
													"&t=" + regCode + 
													"&cid=" + catalogueId, "text/xml");	
				parseCatInfo(in);
				in.close();
							
				screenState = 18;
			}
			else if (savedVersion < catalogVersion)
			{
				// cache the thumbnails and drop stored ones that are no longer in the catalogue
				new Thread(new Runnable()
				{
					// Runs on its own thread: for each category it fetches any thumbnail not yet
					// available into CA plus the category index, then deletes records whose key is
					// no item id of that category, and finally saves settings, storing
					// catalogVersion so the next start skips this.
					public final void run()
					{	
						for (int i = 0; i < categories.length; i++)
						{
							Integer.parseInt(categories[i][0]);
							
							for (int j = 0; j < contentItems[i].length; j++)
							{
								String contentId = contentItems[i][j][4];
								
								try
								{
									loadImage(contentId, thumbFileName, "" + i);
								}
								catch (Exception e)
								{
									
								}
							}
							
							// Same store name that loadImage builds from the category index.
							String rmsName = "CA" + i;
				
							RecordStore rs = null;
							
							try
							{
								rs = RecordStore.openRecordStore(rmsName, true);
										
								RecordEnumeration records = rs.enumerateRecords(null, null, true);
								
								int numItems = records.numRecords();
												
								for (int j = 0; j < numItems; j++)
								{	
									int recordId = records.nextRecordId();
									byte [] record = rs.getRecord(recordId);
										
									ByteArrayInputStream bais = new ByteArrayInputStream(record);			 
									DataInputStream dis = new DataInputStream(bais);
																			
									String keyName = dis.readUTF();
									
									boolean delete = true;
																
									for (int k = 0; k < contentItems[i].length; k++)
									{
										if (keyName.equals(contentItems[i][k][4]))
										{
											delete = false;
										}					
									}
									
									if (delete)
									{
										rs.deleteRecord(recordId);
									}
									
									dis.close();
									bais.close();
								}
							}
							catch (InvalidRecordIDException e)
							{
								
							}
							catch (Exception e)
							{
								
							}
							finally
							{
								try 
								{
									if( rs != null )
									{
								        rs.closeRecordStore();
									}
								}
								catch( Exception e ) 
								{
			        	    
	       	 					}
		    				}
						}
						
						saveSettings();
					}
				}).start();
			}
		}
		catch (SecurityException e)
		{
			screenState = 20;
			errorText = strings[51];
		}
		catch (Exception e)
		{
			screenState = 20;
		}
	}
	
	/**
	 * Reads a catinfo document up to its closing tag, keeping updateFinishedText as the mapped
	 * ticker text, interstitalText (spelled so in the XML) as the mapped interstitial and
	 * appReplaceUrl as the raw URL; the other listed elements have their text read and dropped.
	 * The closing tag triggers saveSettings so the URL and text survive a restart.
	 */
	private void parseCatInfo(final InputStream in)
		throws Exception
	{			
		SimpleXmlParser parser = new SimpleXmlParser(new InputStreamReader(in));
		XmlEvent event = null;
			
		parser.require(XmlEvent.START_TAG, null, "catinfo");
		
	    boolean complete = true;
	    
	    while (complete)
	    {
	    	event = parser.next();
	    	
	    	if (event.type == XmlEvent.START_TAG)
			{
				String nodeName = event.name();
				
				if (nodeName.equals("version"))
				{
					event = parser.next();
				}
				else if (nodeName.equals("tickertext"))
				{
					event = parser.next();
				}
				else if (nodeName.equals("updateFinishedText"))
				{
					event = parser.next();
					updateText = mapToFontChars(event.text);
				}
				else if (nodeName.equals("updatetagline"))
				{
					event = parser.next();
				}
				else if (nodeName.equals("interstitalText"))
				{
					event = parser.next();
					interstitialText = mapToFontChars(event.text);
				}
				else if (nodeName.equals("appUrl"))
				{
					event = parser.next();
				}
				else if (nodeName.equals("appReplaceUrl"))
				{
					event = parser.next();
					replaceUrl = event.text;
				}
			}
			
			if (event.type == XmlEvent.END_TAG &&
				event.name().equals("catinfo"))
			{
			    complete = false;
			    
			    saveSettings();
			}
	    }
	}
	
	/**
	 * Reads /info as UTF-8 fields each ended by a carriage return, ignoring line feeds, and
	 * applies them by position: 0 autoStart (true only for the exact text true), 1, 2, 5, 6 and 10
	 * hexadecimal colours such as FFFFFF, 7 glyphGap and 9 marginX as decimals. A last field
	 * without a trailing carriage return is never applied, and an error stops reading with earlier
	 * fields kept.
	 */
	private final void readConfigResource()
	{
		char ch = (char)0;
		
		InputStreamReader in = null;
	
		StringBuffer b = new StringBuffer();
		
		int index = 0;
		
		try
		{
			in = new InputStreamReader(this.getClass().getResourceAsStream("/info"), "UTF-8");
			
			int read = in.read();
			
			while (read != -1)
			{
				ch = (char)read;
			
				if (ch == '\r')
				{				
					switch (index)
					{
						case 0 :
						{
							this.autoStart = b.toString().equals("true");
							
							break;
						}
						case 1 :
						{
							this.backgroundColor = Integer.parseInt(b.toString(), 16);
							
							break;
						}
						case 2 :
						{
							this.highlightColor = Integer.parseInt(b.toString(), 16);
							
							break;
						}
						case 3 :
						{
							Integer.parseInt(b.toString(), 16);
							
							break;
						}
						case 4 :
						{
							Integer.parseInt(b.toString(), 16);
							break;
						}
						case 5 :
						{
							this.dividerColor = Integer.parseInt(b.toString(), 16);
							break;
						}
						case 6 :
						{
							this.frameColor = Integer.parseInt(b.toString(), 16);
							break;
						}
						case 7 :
						{
							this.glyphGap = Integer.parseInt(b.toString());
							break;
						}
						case 8 :
						{
							Integer.parseInt(b.toString());
							break;
						}
						case 9 :
						{
							this.marginX = Integer.parseInt(b.toString());
							break;
						}
						case 10 :
						{
							this.panelColor = Integer.parseInt(b.toString(), 16);
							break;
						}
					}
					
					index++;
					b = new StringBuffer();
				}
				else if (ch != '\n')
				{
					b.append(ch);
				}
				
				read = in.read();
			}
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}
	
	/**
	 * Downloads and parses the catalogue, maps category names to glyph codes, zeroes every item's
	 * marquee offset in column 3, loads both spotlight thumbnails into store CA-1 and sets the
	 * ticker to updateText. A security refusal shows strings[51]; any other failure shows the
	 * exception as status for a second, then the error screen.
	 */
	private final void loadCatalogue()
	{
		DataInputStream in = null;
		
		try
		{
			String scriptName = "ECARDS1.5/Swedish/xml/index.php";
			
			in = HttpClient.fetchStream(Config.url, scriptName + 
												"?id=" + catalogueId + 
												"&rnd=" + nextRandom(99999) + 
												"&t=" + regCode, "application/xml");
			
			ResponseFilterStream dis = new ResponseFilterStream(in);
			
			parseCatalogue(new InputStreamReader(dis));	
			
			int total = 0;
									
			for (int i = 0; i < categories.length; i++)
			{
				total += contentItems[i].length;
			}
			
			mapToFontChars("" + (total + 1));
			
			for (int i = 0; i < categories.length; i++)
			{
				categories[i][1] = mapToFontChars(categories[i][1]);
			
				for (int j = 0; j < contentItems[i].length; j++)
				{
					contentItems[i][j][3] = "0";
				}
			}
			
			spotlightOneImage = loadImage("" + spotlightOneId, thumbFileName, "-1");
			
			spotlightTwoImage = loadImage("" + spotlightTwoId, thumbFileName, "-1");
			
			statusText = updateText;
		}
		catch (SecurityException e)
		{
			screenState = 20;
			errorText = strings[51];
		}
		catch (Exception e)
		{
			try
			{
				app.setStatus(mapToFontChars("Fetch Cat " + e));
				Thread.sleep(1000);
			}
			catch (Exception e1)
			{
			
			}
			
			screenState = 20;
		}
	
	}
	
	/**
	 * Looks for an image in three places in turn: the bundled resource /contentPool/<id>/<name>,
	 * the record store CA plus rmsName, and the network, whose result is added to that store.
	 * Returns null if all fail; a security refusal also sets state 20 and errorText, which
	 * loadContentThumbnails checks.
	 */
	private final Image loadImage(String contentId, String imageName, String rmsName)
	{
		Image img = null;
		
		try
		{
			img = Image.createImage("/contentPool/" + contentId + "/" + imageName);
		}
		catch (Exception e)
		{
			img = null;
		}
	
		try
		{
			if (img == null)
			{
				// rmsName is a category index as text, or -1 for the spotlights;
				// loadImageFromStore adds the CA prefix.
				img = loadImageFromStore(rmsName, contentId);
			}
			
			if (img == null)
			{
		    	DataInputStream in = HttpClient.fetchStream(Config.url, "ECARDS1.5/Swedish/xml/fetchImage.php?id=" + contentId + 
												"&f=" + imageName + 
												"&rnd=" + nextRandom(99999) +
												"&t=" + regCode, "image/png");
				
				if (in != null)
				{
					try
					{
						img = Image.createImage(in);
						
						// Only a download that decodes as an image is stored.
						saveImageToStore(rmsName, contentId, img);
					}
					catch (Exception e)
					{
					
					}
				
					in.close();
				}
			}
		}
		catch (SecurityException e)
		{
			screenState = 20;
			errorText = strings[51];
		}
		catch (Exception e)
		{
		
		}
		
		return img;
	}
	
	/**
	 * Scans every record of store CA plus rmsName for one whose leading UTF key equals contentId
	 * and rebuilds it as an opaque RGB image from the layout saveImageToStore writes: width,
	 * height, a timestamp that is skipped, pixel count, then one int per pixel.
	 */
	private static Image loadImageFromStore(String rmsName, String contentId)
	{
		rmsName = "CA" + rmsName;
		
		RecordStore rs = null;
		
		Image img = null;
		
		try
		{
			rs = RecordStore.openRecordStore(rmsName, true);
			
			RecordEnumeration records = rs.enumerateRecords(null, null, true);
			
			int num = records.numRecords();
									
			for (int c = 0; c < num; c++)
			{	
				byte [] record = rs.getRecord(records.nextRecordId());						
				
				ByteArrayInputStream byteIn=new ByteArrayInputStream(record);
				DataInputStream in=new DataInputStream(byteIn);
										
				String id = in.readUTF();
									
				if (id.equals(contentId))
				{
					int width = in.readInt(); 
					
					int height = in.readInt(); 
					
					in.readLong(); 
									
					int size = in.readInt();
					
					int [] argb = new int[width * height];
					
					// the pixel loop reuses the record counter
					for (c = 0; c < size; c++)
					{
						argb[c] = in.readInt();
					}
					
					img = Image.createRGBImage(argb, width, height, false);
					
					in.close();
					byteIn.close();
				}
			}
		}				
		catch (InvalidRecordIDException e)
		{
		
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
			}
			catch (Exception e)
			{
				
			}
		}
		
		return img;
	
	}
	
	/**
	 * Appends one record to store CA plus rmsName holding contentId, width, height, the current
	 * time, the pixel count and every ARGB pixel as an int; a 75 x 75 thumbnail stores 5625 ints,
	 * 22500 bytes, plus that header.
	 */
	private static void saveImageToStore(String rmsName, String contentId, Image img)
	{
		rmsName = "CA" + rmsName;
		
		RecordStore rs = null;
		
		if (contentId == null)
		{
			return;
		}
		
		int height = img.getHeight();
		int width = img.getWidth();
		
		int[] argb = new int[width * height];
		
		try
		{
			img.getRGB(argb, 0, width, 0, 0, width, height);
			
			rs = RecordStore.openRecordStore(rmsName, true);
					
			ByteArrayOutputStream buf = new ByteArrayOutputStream(); 
			DataOutputStream dos = new DataOutputStream(buf);
			
			dos.writeUTF(contentId);
			dos.writeInt(width);
			dos.writeInt(height);
			dos.writeLong(System.currentTimeMillis());
			dos.writeInt(argb.length);
			
			for (int i = 0; i < argb.length; i++)
			{
				dos.writeInt(argb[i]);
			}
			
			dos.flush();
			dos.close();
			
			byte [] bytes = buf.toByteArray();
								
			rs.addRecord(bytes, 0, bytes.length);
					
		}
		catch (Exception e)
		{
			System.out.println("Problem saving image " + e.toString());
		}
		
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
			}
			catch (Exception e)
			{
				
			}
		}
	}
	
	/**
	 * Fills the catalogue fields from a cataloguecheck document. Element order matters:
	 * categoryamount must come before any category because it allocates both arrays, a category's
	 * id and name must precede its contentamount, which allocates its item rows and advances
	 * categoryIndex, and each content element must end with expirydate, which moves to the next
	 * item. Unknown top-level elements are skipped to their end tag; an exception or out-of-memory
	 * ends on state 20, the latter also dropping the arrays.
	 */
	private final void parseCatalogue(final InputStreamReader in)
	{
		SimpleXmlParser parser = null;
		XmlEvent event = null;
		
		// These local counters shadow the field categoryIndex, which parsing leaves untouched.
		int categoryIndex = 0;
		int contentIndex = 0;
	
		try 
		{		
			parser = new SimpleXmlParser(in);
			
			parser.readProlog();
			
			parser.require(XmlEvent.START_TAG, null, "cataloguecheck");
			
			boolean complete = true;
			
			while (complete)
			{
				event = parser.next();
				
				if (event.type == XmlEvent.START_TAG)
				{
					String root = event.name();
					
					if (root.equals("spotlightone"))
					{
						// Consumes children until the matching end tag; each child start tag is
						// followed by one next() that reads its text.
						while (true)
						{
							if (event.type == XmlEvent.END_TAG &&
								event.name().equals(root))
							{
								break;
							}
							else
							{
								event = parser.next();
							}
						
							if (event.type == XmlEvent.START_TAG)
							{
								String childName = event.name();
								
								event = parser.next();
							
								String childValue = event.text;
								
								if (childName.equals("id"))
								{
									spotlightOneId = Integer.parseInt(childValue);
								}
								else if (childName.equals("description"))
								{
									spotlightOneDescription = childValue;
									
									// An empty description is stored as an empty string so later
									// code always gets a string.
									if (spotlightOneDescription == null || spotlightOneDescription.equals(""))
									{
										spotlightOneDescription = "";
									}
								}
								else if (childName.equals("tariff"))
								{
									spotlightOneTariff = childValue;
								}
							}
						}
					}
					else if (root.equals("spotlighttwo"))
					{
						while (true)
						{
							if (event.type == XmlEvent.END_TAG &&
								event.name().equals(root))
							{
								break;
							}
							else
							{
								event = parser.next();
							}
						
							if (event.type == XmlEvent.START_TAG)
							{
								String childName = event.name();
								
								event = parser.next();
							
								String childValue = event.text;
								
								if (childName.equals("id"))
								{
									spotlightTwoId = Integer.parseInt(childValue);
								}
								else if (childName.equals("description"))
								{
									spotlightTwoDescription = childValue;
									
									if (spotlightTwoDescription == null || spotlightTwoDescription.equals(""))
									{
										spotlightTwoDescription = "";
									}
								}
								else if (childName.equals("tariff"))
								{
									spotlightTwoTariff = childValue;
								}
							}
						}
					}
					else if (root.equals("category"))
					{
						while (true)
						{
							if (event.type == XmlEvent.END_TAG &&
								event.name().equals(root))
							{
								break;
							}
							else
							{
								event = parser.next();
							}
						
							if (event.type == XmlEvent.START_TAG)
							{
								String childName = event.name();
								
								if (childName.equals("content"))
								{
									while (true)
									{
										if (event.type == XmlEvent.END_TAG &&
											event.name().equals(childName))
										{
											break;
										}
										else
										{
											event = parser.next();
										}
									
										if (event.type == XmlEvent.START_TAG)
										{
											String name = event.name();
														
											event = parser.next();
							
											String value = event.text;
											
											// the category was counted when its content amount was read
											int index = categoryIndex - 1;
											
											if (name.equals("id"))
											{
												contentItems[index][contentIndex][4] = value;
											}
											else if (name.equals("description"))
											{
												contentItems[index][contentIndex][0] = value;
											}
											else if (name.equals("tariff"))
											{
												contentItems[index][contentIndex][2] = value;
											}
											else if (name.equals("expirydate"))
											{
												// expirydate closes an item, so the next content
												// element fills the next row.
												contentIndex++;
											}
										}
									}
								}
								else
								{
									event = parser.next();
									
									String value = event.text;
									
									if (childName.equals("id"))
									{
										categories[categoryIndex][0] = value;
									}
									else if (childName.equals("name"))
									{
										categories[categoryIndex][1] = value;
									}
									else if (childName.equals("contentamount"))
									{
										// Item rows are allocated with five columns each.
										contentItems[categoryIndex] = new String[Integer.parseInt(value)][5];
										
										categoryIndex++;
										contentIndex = 0;
									}
								}
							}
						}
					}
					else if (root.equals("version"))
					{
						event = parser.next();
						
						String tempValue = event.text;
						
						try
						{
							catalogVersion = Integer.parseInt(tempValue);
						}
						catch (NumberFormatException e)
						{
							// A non-numeric version is taken as 0.
							catalogVersion = 0;	
						}
					}
					else if (root.equals("appversion"))
					{
						event = parser.next();
						
						remoteAppVersion = event.text;
					}
					else if (root.equals("date"))
					{
						event = parser.next();
					}
					else if (root.equals("expirydate"))
					{
						event = parser.next();
						
						String tempValue = event.text;
						
						// Reads a two-digit day, month and year at offsets 0, 3 and 6, makes the
						// month zero-based for Calendar and the year 2000 + yy, and sets the time
						// to the last second of that day.
						int day = Integer.parseInt(tempValue.substring(0, 2));
						int month = Integer.parseInt(tempValue.substring(3, 5)) - 1;
						int year = Integer.parseInt(tempValue.substring(6, 8));
			
						Calendar calendar = Calendar.getInstance();
						
						calendar.set(Calendar.MONTH, month);
						calendar.set(Calendar.DATE, day);
						calendar.set(Calendar.YEAR, 2000 + year);
						
						calendar.set(Calendar.HOUR_OF_DAY, 23);
						calendar.set(Calendar.MINUTE, 59);
						calendar.set(Calendar.SECOND, 59);
						calendar.set(Calendar.MILLISECOND, 0);
						
						calendar.getTime().getTime();
					}
					else if (root.equals("name"))
					{
						event = parser.next();
					}
					else if (root.equals("tickertext"))
					{
						event = parser.next();
						
						updateText = mapToFontChars(event.text);
					}
					else if (root.equals("categoryamount"))
					{	
						event = parser.next();
						
						String tempValue = event.text;
						
						int number = Integer.parseInt(tempValue);
											
						// Allocates the category rows and one slot per category for its item
						// array.
						categories = new String[number][2];
						contentItems = new String [number][][];
					}
					else
					{
						// skip an unknown element up to its end tag
						while (!(event.type == XmlEvent.END_TAG && event.name().equals(root)))
						{
							event = parser.next();
						}
					}
				}
				
				if (event.type == XmlEvent.END_TAG &&
					event.name().equals("cataloguecheck"))
				{
					complete = false;
				}
			}
			
			System.gc();
			
			return;
		} 
		catch (Exception e1) 
		{
			screenState = 20;
		}
		catch (OutOfMemoryError e2)
		{
			categories = null;
			contentItems = null;
			
			System.gc();
			
			screenState = 20;
		}
	}
		
	/**
	 * Rewrites store H as one record: autoStart, regCode, storedFlag, replaceUrl, interstitialText
	 * and catalogVersion, in the order loadSettings reads them back. Deleting the store first
	 * keeps that record at ID 1; any failure is ignored.
	 */
	private final void saveSettings()
	{		
		try
		{
			RecordStore.deleteRecordStore("H");
		}
		catch (Exception e)
		{
		
		}
				
		RecordStore rs = null;
		
		try
		{
			rs = RecordStore.openRecordStore("H", true);
			
			ByteArrayOutputStream buf = new ByteArrayOutputStream(); 
			DataOutputStream dos = new DataOutputStream(buf);
			
			dos.writeBoolean(autoStart);
			dos.writeUTF(regCode);
			dos.writeBoolean(storedFlag);
			dos.writeUTF(replaceUrl);
			dos.writeUTF(interstitialText);
			
			dos.writeInt(catalogVersion);
			
			dos.flush();
			dos.close();
			
			byte [] bytes = buf.toByteArray();
			
			rs.addRecord(bytes, 0, bytes.length);
		}
		catch (Exception e)
		{
			
		}
		
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
			}
			catch (Exception e)
			{
				
			}
		}
	}
	
	/**
	 * Reads record 1 of store H in saveSettings order; savedVersion keeps the stored catalogue
	 * version for the comparison made after loadCatalogue overwrites catalogVersion. Without a
	 * saved record every field keeps its current value.
	 */
	private final void loadSettings()
	{		
		RecordStore rs = null;
		
		try
		{
			rs = RecordStore.openRecordStore("H", true);
									
			byte [] record = rs.getRecord(1);
			
			ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
			DataInputStream in = new DataInputStream(byteIn);
				
			autoStart = in.readBoolean();
			regCode = in.readUTF();
			storedFlag = in.readBoolean();
			replaceUrl = in.readUTF();
			interstitialText = in.readUTF();
			
			catalogVersion = in.readInt();
			
			savedVersion = catalogVersion;
			
			in.close();
			byteIn.close();
		}
		catch (InvalidRecordIDException e)
		{
			
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
			}
			catch (Exception e)
			{
				
			}
		}
	}

	/**
	 * Creates the four commands and loads every fixed UI image from the JAR root; a missing image
	 * throws IOException, which initialize turns into the error screen.
	 */
	private void loadImages()
		throws IOException
	{	
		String imageDir = "";
		
		gifDecoder = new GifDecoder(0);
		
		cmdSend = new Command("", Command.OK, 1);
		cmdEnterNumber = new Command("", Command.OK, 1);
		cmdEnterText = new Command("", Command.OK, 1);
		cmdBack = new Command("", Command.OK, 1);
		
		scrollImage = Image.createImage(imageDir + "/scroll.png");
		
		tickerImage = Image.createImage(imageDir + "/ticker.png");
			
		arrowImages = new Image [4];
		
		for (int i = 0; i < arrowImages.length; i++)
		{
			String imageLocation = imageDir + "/a" + i + ".png";
			arrowImages[i] = Image.createImage(imageLocation);
		}
		
		promoImages = new Image [8];
		
		promoImages[0] = Image.createImage("/promotop_0.png");
		promoImages[1] = Image.createImage("/promotop_1.png");
		promoImages[2] = Image.createImage("/promotop_2.png");
		promoImages[3] = Image.createImage("/promobox_txt.png");
		promoImages[4] = Image.createImage("/promobottom.png");
		promoImages[5] = Image.createImage("/promodown.png");
		promoImages[6] = Image.createImage("/promoleft.png");
		promoImages[7] = Image.createImage("/promoright.png");
		
		headerImage = Image.createImage(imageDir + "/header.png");
		
		selectBarImages = new Image[3];
		
		for (int i = 0; i < selectBarImages.length; i++)
		{
			selectBarImages[i] = Image.createImage(imageDir + "/selectbar_" + i + ".png");
		}
		
		softKeyImage = Image.createImage("/softkey.png");
		
		gradientImage = Image.createImage("/basegradient.png");
	}
	
	/**
	 * Turns presses into flags for updateState: soft keys by raw code, the rest by game action. A
	 * right soft key press clears firePressed so the two are not handled together.
	 */
	public final void keyPressed(int keyCode)
    {
        super.keyPressed(keyCode);
        
        if (keyCode == softKeyLeftCode)
        {
            softKeyLeftPressed = true;
        }
        
        if (keyCode == softKeyRightCode)
        {
            softKeyRightPressed = true;
        }
        
        // getGameAction throws IllegalArgumentException for codes that are not valid keys, so this
        // catch keeps a soft-key flag already set.
        try
        {
            int gameAction = getGameAction(keyCode);
            
            if (gameAction == LEFT)
            {
                leftPressed = true;
            }
            else if (gameAction == RIGHT)
            {
                rightPressed = true;
            }
            else if (gameAction == UP)
            {
                upPressed = true;
            }
            else
            {
                if (gameAction == DOWN)
                {
                    downPressed = true;
                }
                else if (gameAction == FIRE)
                {
                    firePressed = true;
                }
            }
        }
        catch (Exception e)
        {
        
        }
        
        if (softKeyRightPressed)
        {
            firePressed = false;
        }
    }
    
    /**
     * Clears the flag of the released key, which is what ends held-key scrolling on the text
     * pages.
     */
    public final void keyReleased(int keyCode)
    {
        if (keyCode == softKeyLeftCode)
        {
            softKeyLeftPressed = false;
        }
        
        if (keyCode == softKeyRightCode)
        {
            softKeyRightPressed = false;
        }
        
        try
        {
            int gameAction = getGameAction(keyCode);
            
            if (gameAction == Canvas.LEFT)
            {
                leftPressed = false;
            }
            else if (gameAction == Canvas.RIGHT)
            {
                rightPressed = false;
            }
            else if (gameAction == Canvas.UP)
            {
                upPressed = false;
            }
            else if (gameAction == Canvas.DOWN)
            {
                downPressed = false;
            }
            else if (gameAction == Canvas.FIRE)
            {
                firePressed = false;
            }
        }
        catch (Exception e)
        {
        
        }
    }
	
	/**
	 * Update and paint loop: waits 1500 ms, then each pass measures frameDelta, advances the blink
	 * and animation timers, updates the state, requests a repaint and polls every 33 ms until the
	 * paint has cleared needsRepaint or running has turned false.
	 */
	public final void run()
	{	
		try
		{				
			Thread.sleep(1500);
		}
		catch (InterruptedException e)
		{
		
		}
		
		lastFrameTime = System.currentTimeMillis();
		
		while (running)
		{
			frameDelta = (int)(System.currentTimeMillis() - lastFrameTime);
		
			blinkTimer += frameDelta;
			
			// The timers get the raw elapsed time; only the value used for movement is capped at
			// 100 ms below.
			frameTimer += frameDelta;
			
			if (blinkTimer > 166)
			{
				blinkTimer = 0;
				
				blinkOn = !blinkOn;
			}
			
			if (frameDelta > 100)
			{
				frameDelta = 100;
			}
			
			lastFrameTime = System.currentTimeMillis();
			
			renderFrame(null);
			
			if (running)
			{
				needsRepaint = true;
			
				repaint();
		
				try
				{
					while (needsRepaint && running)
					{
						Thread.sleep(33);
					}
				}
				catch (InterruptedException e)
				{
					
				}
			}
		}
	}	
	
	/**
	 * Synchronized so updateState and paintScreen never run at the same time on this canvas; an
	 * exception from either sets state 20, which the next paint shows.
	 */
	private synchronized void renderFrame(Graphics g)
	{
		try
		{
			if (g == null)
			{
				// a null graphics means update instead of paint
				updateState(frameDelta);
			}
			else
			{
				paintScreen(g);
		
				needsRepaint = false;
			}
		}
		catch (Exception e)
		{
			screenState = 20;
		}
	}
	
	/**
	 * Paints the current state, then outside state 0 covers it with frameColor and strings[52]
	 * when the canvas is not taller than wide. width % height < min(width, height) holds only
	 * then: 176 x 208 gives 176, not below 176, while 208 x 176 gives 32.
	 */
	public final void paint(final Graphics g)
    {	
		renderFrame(g);
		
		// landscape or square screen
		if (screenState != 0 && getWidth() % getHeight() < Math.min(getWidth(), getHeight()))
		{
			g.setColor(frameColor);
			g.fillRect(0, 0, getWidth(), getHeight());
			
			drawText(g, wrapText(strings[52], getWidth() - 20), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
    }

	
	/**
	 * Restarts the loop when the canvas is shown: a live thread resumes once running is set again,
	 * while a missing or finished thread is replaced by a new started one.
	 */
	public final void showNotify()
    {	
		setFullScreenMode(true);

		needsRepaint = false;
		
		if (!running)
        {
		    if (animThread == null)
            {
		        running = true;
		     
			    animThread = new Thread(this);
			    
        		animThread.start();
            }
            else if (animThread.isAlive())
            {
                running = true;
                
            }
		    else
		    {
		        running = true;
		        
		    	animThread = new Thread(this);
			    
        		animThread.start();
		    }
        }
    }

	/**
	 * Clearing running ends run's loop after its current pass and stops its repaint wait.
	 */
	public final void hideNotify()
    {
		running = false;
    }
	
	/**
	 * Reads /lang: a boolean, three groups of UTF strings that are skipped (with one more UTF
	 * between the second and third), the group kept in strings, and a final group of byte arrays
	 * that is skipped. Each count is an unsigned byte, so a group holds at most 255 entries; a
	 * read error leaves strings null or partly filled.
	 */
	private  void loadStrings(Gauge gauge)
	{
		try
		{
			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/lang"));
			
			in.readBoolean();
			
			int mainIndex = 0;
			
			int length = in.readUnsignedByte();
	
			while (mainIndex < length)
			{
				in.readUTF();
				
				mainIndex++;
			}
			
			gauge.setValue(20);
			
			mainIndex = 0;
			
			length = in.readUnsignedByte();
	
			while (mainIndex < length)
			{
				in.readUTF();
				mainIndex++;
			}
			
			in.readUTF();
			
			mainIndex = 0;
			
			length = in.readUnsignedByte();
	
			while (mainIndex < length)
			{
				in.readUTF();
				mainIndex++;
			}
			
			gauge.setValue(30);
			
			length = in.readUnsignedByte();
			
			mainIndex = 0;
			
			strings = new String [length];
			
			while (mainIndex < strings.length)
			{
				strings[mainIndex] = in.readUTF();
				
				mainIndex++;
			}
			
			length = in.readUnsignedByte();
			
			mainIndex = 0;
			
			while (mainIndex < length)
			{
				int length2 = in.readUnsignedByte();
				
				int index = 0;
				
				while (index < length2)
				{
					in.readByte();
					index++;
				}
				
				mainIndex++;
			}
			
			in.close();
		}
		catch (Exception e)
		{
		
		}
	}
	
	/**
	 * Reads /font.bin: height, space width and line spacing as unsigned bytes, the charset as UTF,
	 * an ARGB palette, then for each charset character a width and height as chars and one
	 * palette-index byte per pixel. Each glyph becomes an RGB image with alpha, and its advance,
	 * width + glyphGap, is stored in a byte, so it must stay below 128; width 6 and glyphGap 1
	 * give 7.
	 */
	private void loadFont()
        throws IOException
    {
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/font.bin"));
        
        fontHeight = in.readUnsignedByte();

        spaceWidth = in.readUnsignedByte();
        
        lineSpacing = in.readUnsignedByte();
        
        charset = in.readUTF();
        
        fontGlyphs = new Image[charset.length()];
        
        glyphAdvances = new byte[fontGlyphs.length];
        
        int palLength = in.readUnsignedByte();
        
        int [] palette;
        
        palette = new int[palLength];
        
        for (int p = 0; p < palette.length; p++)
        {
            palette[p] = in.readInt();
        }    

        for (int i = 0; i < fontGlyphs.length; i++)
        {
            char w = in.readChar();
            char h = in.readChar();
            
            int [] data = new int [w * h];
            
            for (int k = 0; k < w * h; k++)
            {
                data[k] = palette[in.readUnsignedByte()];
            }

            glyphAdvances[i] = (byte)(w + glyphGap);
            
            fontGlyphs[i] = Image.createRGBImage(data, w, h, true);
        }
        
        in.close();
    }
	
	/**
	 * Replaces every character except space and line feed with its charset index + 33, the code
	 * that measureText, drawText and wrapText subtract back; with charset "ABC", "B" becomes code
	 * 34. A character missing from the charset gives -1 + 33 = 32, a space, so it shows as a gap.
	 * A mapped string passed in again would be looked up as characters, so each string is mapped
	 * once.
	 */
	private String mapToFontChars(final String text)
    {
        final char [] data = text.toCharArray();
       
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] == '\n' || data[i] == ' ')
            {
                continue;
            }
            
            if (charset.indexOf(data[i]) < 0 && missingChars.indexOf(data[i]) < 0)
            {
                missingChars = missingChars + data[i];
                
                System.out.println(missingChars);
            }
            
            // glyph index offset by 33
            data[i] =  (char)(charset.indexOf(data[i]) + 32 + 1);
        }
        
        return new String(data);
    }
	
	/**
	 * Sums spaceWidth for spaces and glyphAdvances[code - 33] for other characters; the text must
	 * be one mapped line, since a line feed gives a negative index.
	 */
	private static int measureText(String text)
	{
		char [] data = text.toCharArray();
		
		int width = 0;
		for (int i = 0; i < data.length; i++)
		{
			if (data[i] == ' ')
			{
				width += spaceWidth;
			}
			else
			{			
				int index = data[i] - 1;
				
				index = index - 32;

				width += glyphAdvances[index];
			}
		}
		
		return width;
	}
	
	/**
	 * Draws mapped text line by line with the glyph images, stepping fontHeight + lineSpacing per
	 * line. VCENTER and BOTTOM shift the block by its height, which for three lines of fontHeight
	 * 10 and lineSpacing 2 is 3 * 12 - 2 = 34; HCENTER and RIGHT shift each line by its own width.
	 * Glyphs use anchor 0, which MIDP treats as TOP | LEFT.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        String [] lines = splitLines(text);
        
        int initX = x;
        
        int textHeight = lines.length * (fontHeight + lineSpacing) - lineSpacing;
        
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= textHeight / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= textHeight;
        }
        
        for (int line = 0; line < lines.length; line++)
        {
            x = initX;
        
            char [] data = lines[line].toCharArray();
            
            int width = 0;
            
            for (int j = 0; j < data.length; j++)
            {
                if (data[j] == ' ')
                {
                    width += spaceWidth;
                }
                else
                {
                    int index = data[j] - 1;
                	
                	index = index - 32;

                    width += glyphAdvances[index];
                }
            }
            
            if ((anchor & Graphics.HCENTER) != 0)
            {
                x -= width / 2;
            }
            else if ((anchor & Graphics.RIGHT) != 0)
            {
                x -= width;
            }
            
            for (int i = 0; i < data.length; i++)
            {
                if (data[i] == ' ')
                {
                    x += spaceWidth;
                }
                else
                {
                	int index = data[i] - 1;
                	
                	index = index - 32;
                    
                    g.drawImage(fontGlyphs[index], x, y, 0);
                    x += glyphAdvances[index];
                }
            }
            
            y += lineSpacing + fontHeight;
        }
    }
	/**
	 * Splits on line feeds into count + 1 pieces, so an empty string gives one empty line and a
	 * trailing line feed an empty last line.
	 */
	private static String [] splitLines(final String text)
	{
		int lineCount = 1;
		int i = 0;

		while ((i = text.indexOf("\n", i)) != -1)
		{
			lineCount++;
			i++;
		}		

		String [] lines = new String[lineCount];
		
		i = 0;
		int start = 0;
		int j = 0;

		while ((j = text.indexOf("\n", start)) != -1)
		{
			lines[i] = text.substring(start, j);

			i++;
			start = j + 1;
		}
		
		lines[i] = text.substring(start);
		
		return lines;
	}
	
	/**
	 * Breaks mapped text by turning the last space before an overflow into a line feed; length and
	 * all other characters stay the same. limit is the last space or line feed seen, width the
	 * current word and lineWidth the committed part of the line. With max 50, spaceWidth 4 and 6
	 * px glyphs, "aaaa bbbb" reaches 28 + 24 = 52 on the fourth b, so the space becomes a line
	 * feed. A first word wider than the limit stays unbroken.
	 */
	public static final String wrapText(final String message, final int maxLineWidth)
    {
        char [] text = message.toCharArray();
        
        int limit = -1;

        int width = 0;

        int lineWidth = 0;
        
        for (int i = 0; i < text.length; i++)
        {
            if (text[i] == '\n')
            {
                limit = i;
                width = 0;
                lineWidth = 0;
            }
            else if (text[i] == ' ')
        	{
        		limit = i;
            	lineWidth += width + spaceWidth;
            	width = 0;
        	}
            else
            {
        		int index = text[i] - 32 - 1;
            		        		
        		width += glyphAdvances[index];
            
                if (lineWidth == 0 && width > maxLineWidth)
            	{
                    limit = -1;
            	}
                else if (lineWidth + width > maxLineWidth)
            	{
                    if (limit != -1)
            		{
                        text[limit] = '\n';
            		}
            		
            		lineWidth = width;
            		width = 0;
            	}
            }
        }
        
        return new String(text);
    }
	
	/**
	 * Returns a value from 0 to range - 1 for the rnd request parameter; -(value + 1) folds
	 * negatives without overflow, since Integer.MIN_VALUE becomes Integer.MAX_VALUE.
	 */
	private static int nextRandom(final int range)
    {
        int value = random.nextInt();

        if (value < 0)
        {
            value = -(value + 1);
        }

        return value % range;
    }
}
