/*
 * Builds PDF reports with iText for one subject: a whole account, one category, one friend or one
 * operation. It then hands the file to another app to view or share. generate opens a Document on
 * a temporary file and registers this object as the writer's page-event helper. That way
 * onStartPage draws the header on each page, and onEndPage draws a "page / total" strip whose
 * total is filled in by onCloseDocument. fillInPdf picks the sections from whichever subject field
 * is set, and each section is one PdfPTable locked to TABLE_WIDTH points. generateAndSend runs
 * generation off the UI thread, then shows DlgPdfGenerated, whose callbacks lead to preview or
 * send. Both of those need the _filePath that generate sets.
 */
package com.vellavel.abcbacore.generator;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
import android.util.SparseArray;
import android.widget.Toast;

import com.vellavel.abcbacore.AppAbcba;
import com.vellavel.abcbacore.DlgPdfGenerated;
import com.vellavel.abcbacore.DlgProcessing;
import com.vellavel.abcbacore.R;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Allotment;
import com.vellavel.abcbacore.business.Category;
import com.vellavel.abcbacore.business.DateOperations;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.FriendOrGroup;
import com.vellavel.abcbacore.business.FriendUi;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.business.Operations;
import com.vellavel.abcbacore.business.Receipt;
import com.vellavel.abcbacore.business.Refund;
import com.vellavel.abcbacore.helper.FileManager;
import com.vellavel.abcbacore.helper.Log;
import com.vellavel.chart.ViewChartLine;
import com.vellavel.chart.ViewChartPie;
import com.lowagie.text.Anchor;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BadPdfFormatException;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import harmony.java.awt.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Serves three roles at once. It is the writer's page-event listener during generation, the
 * listener of the result dialog, and the label source for pie charts drawn into the report.
 */
public class PdfGenerator extends PdfPageEventHelper implements
		DlgPdfGenerated.OnPdfEventListener, ViewChartPie.LabelWritter {
	/**
	 * Supplies resources, localized strings, the content resolver and the context for intents,
	 * toasts and UI-thread callbacks.
	 */
	private Activity _activity = null;
	
	/**
	 * Exactly one of these four subject fields is set, by the matching constructor. Every
	 * dispatching method tests them in the order account, friend, category, operation.
	 */
	private Account  _account  = null;
	private Friend   _friend   = null;
	private Category _category = null;
	private Operation _operation = null;
	
	/**
	 * Absolute path of the generated PDF, assigned by generate; send and preview open this path,
	 * so generate must have run first.
	 */
	private String _filePath;

	/**
	 * Filled by addRecipient with friends whose formatted email is non-empty; send turns it into
	 * the EXTRA_EMAIL array.
	 */
	private List<Friend> _recipients = new ArrayList<Friend>();
	/**
	 * HTML body produced by generateEmail; send converts it into the share text.
	 */
	private String _html = "";

	
	/**
	 * Section switches, read from the activity's params in init; generate replaces it when given a
	 * non-null configurator.
	 */
	private PdfConfigurator _pdfConfig;

	/**
	 * PDF receipts whose pages the two addPdfReceipts methods append, in list order.
	 */
	private List<Receipt> _pdfReceipts = new ArrayList<Receipt>();

	/**
	 * The thirteen fonts are set together by either initFontFirstTry or initFontAlternative, with
	 * the same sizes, styles and colors in both.
	 */
	private Font _fontTitle;
	private Font _fontHeader;
	private Font _fontHeader2;
	private Font _fontFooter;
	private Font _fontLink;
	private Font _fontDescription;
	private Font _fontNormal;
	private Font _fontBold;
	private Font _fontPositive;
	private Font _fontNegative;
	private Font _fontSecondary;
	private Font _fontSecondaryPositive;
	private Font _fontSecondaryNegative;

	/**
	 * Borderless filler cell reused as grid padding and as the blank icon-column cell before
	 * receipts; init zeroes its border width.
	 */
	private PdfPCell _emptyCell = new PdfPCell(new Phrase(""));

	/**
	 * Writer opened by generate; addReceipt imports receipt pages through it, so receipts can only
	 * be added while generate is running.
	 */
	private PdfWriter  _pdfWriter;
	/**
	 * Placeholder drawn inside every page's page-number strip and written once at close, so each
	 * page can show a total that is known only at the end.
	 */
	private PdfTemplate _totalPages;
	private Color _colorGreen   = new Color(0, 224, 0);
	private Color _colorDate    = new Color(209, 196, 233);
	private Color _colorPrimary = new Color(103, 58, 183);
	
	/**
	 * Width in points to which most report tables are locked.
	 */
	private final int TABLE_WIDTH = 500;
	
	/**
	 * Caches decoded pictures: friends' photos by Friend, drawables by resource id. The same Image
	 * instance is handed out again, so each caller calls scaleToFit before using it.
	 */
	private Map<Friend, Image> _friendImages = new HashMap<Friend, Image>();
	private SparseArray<Image> _resImages    = new SparseArray<Image>();
	/**
	 * Header text repeated on every page; it comes from the subject's account.
	 */
	private String _headerTitle = "";
	private String _headerComment = "";
	/**
	 * Stays true until a section has been written; addFriendReport starts a new page only when it
	 * is false.
	 */
	private boolean _empty = true;
	
	// ===== constructor =================================
	public PdfGenerator(Activity activity, Account account) {
		super();
		_activity = activity;
		_account  = account;
		// init reads only the activity, so calling it before or after setting the header fields
		// gives the same result.
		init();
		_headerTitle = _account.getName();
		_headerComment = _account.getDescription();
	}
	
	public PdfGenerator(Activity activity, Category category) {
		super();
		_activity = activity;
		_category = category;
		// For non-account subjects the page header shows the owning account's name and
		// description.
		_headerTitle = _category.getAccount().getName();
		_headerComment = _category.getAccount().getDescription();
		init();
	}
	
	public PdfGenerator(Activity activity, Friend friend) {
		super();
		_activity = activity;
		_friend   = friend;
		_headerTitle = _friend.getAccount().getName();
		_headerComment = _friend.getAccount().getDescription();
		init();
	}
		
	public PdfGenerator(Activity activity, Operation operation) {
		super();
		_activity  = activity;
		_operation = operation;
		_headerTitle = _operation.getAccount().getName();
		_headerComment = _operation.getAccount().getDescription();
		init();
	}
	
	
	private void init() {
		// Zeroed once here because _emptyCell is shared by every grid that needs filler cells.
		_emptyCell.setBorderWidth(0);
		_pdfConfig = new PdfConfigurator();
		_pdfConfig.readFromParams(_activity);
		// Falls back to the built-in fonts when the system font cannot be loaded. OutOfMemoryError
		// is caught too, so a failure while loading the font file still leaves usable fonts.
		try {
			initFontFirstTry();
		}
		catch  (Exception | OutOfMemoryError e) {
			initFontAlternative();
		}
	}
	
	private void initFontFirstTry() throws IOException, DocumentException {
		// IDENTITY_H encoding with embedding lets text outside the Latin range be drawn with the
		// system TrueType font and carried inside the PDF.
		BaseFont baseFont = BaseFont.createFont("/system/fonts/DroidSans.ttf", BaseFont.IDENTITY_H, true); 
		_fontTitle                 = new Font(baseFont, 14, Font.BOLD,           Color.BLACK);
		_fontHeader                = new Font(baseFont, 17, Font.BOLD,           _colorPrimary);
		_fontHeader2               = new Font(baseFont, 10, Font.ITALIC,         _colorPrimary);
		_fontFooter                = new Font(baseFont,  8, Font.NORMAL,         _colorPrimary);
		_fontLink                  = new Font(baseFont,  8, Font.UNDERLINE,      Color.BLUE);
		_fontNormal                = new Font(baseFont, 10, Font.NORMAL,          Color.BLACK);
		_fontDescription           = new Font(baseFont, 10, Font.ITALIC,         Color.BLACK);
		_fontBold                  = new Font(baseFont, 10, Font.BOLD,           Color.BLACK);
		_fontPositive              = new Font(baseFont, 10, Font.BOLD,           _colorGreen);
		_fontNegative              = new Font(baseFont, 10, Font.BOLD,           Color.RED);
		_fontSecondary             = new Font(baseFont,  7, Font.NORMAL,         Color.GRAY);
		_fontSecondaryPositive     = new Font(baseFont,  7, Font.BOLD,           _colorGreen);
		_fontSecondaryNegative     = new Font(baseFont,  7, Font.BOLD,           Color.RED);
	}
	
	/**
	 * Uses iText's standard Helvetica, which needs no font file but covers far fewer characters
	 * than the embedded font.
	 */
	private void initFontAlternative() {
		_fontTitle                 = FontFactory.getFont(FontFactory.HELVETICA,  14, Font.BOLD,           Color.BLACK);
		_fontHeader                = FontFactory.getFont(FontFactory.HELVETICA,  17, Font.BOLD,           _colorPrimary);
		_fontHeader2               = FontFactory.getFont(FontFactory.HELVETICA,  10, Font.ITALIC,         _colorPrimary);
		_fontFooter                = FontFactory.getFont(FontFactory.HELVETICA,   8, Font.NORMAL,         _colorPrimary);
		_fontLink                  = FontFactory.getFont(FontFactory.HELVETICA,   8, Font.UNDERLINE,      Color.BLUE);
		_fontNormal                = FontFactory.getFont(FontFactory.HELVETICA,  10, Font.NORMAL,          Color.BLACK);
		_fontDescription           = FontFactory.getFont(FontFactory.HELVETICA,  10, Font.ITALIC,         Color.BLACK);
		_fontBold                  = FontFactory.getFont(FontFactory.HELVETICA,  10, Font.BOLD,           Color.BLACK);
		_fontPositive              = FontFactory.getFont(FontFactory.HELVETICA,  10, Font.BOLD,           _colorGreen);
		_fontNegative              = FontFactory.getFont(FontFactory.HELVETICA,  10, Font.BOLD,           Color.RED);
		_fontSecondary             = FontFactory.getFont(FontFactory.HELVETICA,   7, Font.NORMAL,         Color.GRAY);
		_fontSecondaryPositive     = FontFactory.getFont(FontFactory.HELVETICA,   7, Font.BOLD,           _colorGreen);
		_fontSecondaryNegative     = FontFactory.getFont(FontFactory.HELVETICA,   7, Font.BOLD,           Color.RED);
	}
	
	public void addRecipient(Friend friend) {
		// Friends without a formatted email are skipped silently, so only addressable recipients
		// reach send.
		if (friend.getFormattedEmail().length()>0) {
			_recipients.add(friend);
		}
	}
	
	/**
	 * Decodes an app drawable to PNG bytes and wraps them as an iText Image, caching the result by
	 * resource id. For resId 0 it returns null without caching anything; callers then put an empty
	 * cell and log an error.
	 */
	private Image getResImage(int resId) throws BadElementException, MalformedURLException, IOException {
		Image picture = _resImages.get(resId);
		if (picture==null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			if (resId!=0) {
				Bitmap bitmap = BitmapFactory.decodeResource(_activity.getResources(), resId);
				if (bitmap!=null) {
					// The quality argument has no effect for PNG, which is lossless.
					bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
				}
				picture = Image.getInstance(stream.toByteArray());
				_resImages.put(resId, picture);
			}
		}
		return picture;
	}
	
	/**
	 * Returns the friend's contact photo when the contact has a picture URI, decoding it once and
	 * caching it per friend; otherwise returns the generic contact drawable.
	 */
	private Image getFriendImage(Friend friend) throws BadElementException, MalformedURLException, IOException {
		Image image = null;
		if (friend.getContact()!=null && friend.getContact().getPicture() != null) {
			image = _friendImages.get(friend);
			if (image==null) {
				InputStream input = _activity.getContentResolver().openInputStream(friend.getContact().getPicture());
				Bitmap bitmap;
				try {
					// The stream is closed in finally, so it is released even when decoding
					// throws.
					bitmap = BitmapFactory.decodeStream(input);
				}
				finally {
					if (input!=null) input.close();
				}
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
				image = Image.getInstance(stream.toByteArray());
				_friendImages.put(friend, image);
			}
		}
		else {
			image = getResImage(R.drawable.ic_contact_pdf);
		}
		return image;
	}
	
	/**
	 * Groups get the group drawable; single friends go through the photo lookup above.
	 */
	private Image getFriendImage(FriendOrGroup friend) throws BadElementException, MalformedURLException, IOException {
		if (friend.isFriend()) {
			return getFriendImage(friend.getFriend());
		}
		else {
			return getResImage(R.drawable.ic_action_group_black);
		}
	}
	
	@Override
	public void onStartPage(PdfWriter writer, Document document) {
		try {
			addHeader(document, _headerTitle, _headerComment);
		} 
		catch (MalformedURLException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		} 
		catch (DocumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		int pageNumber = writer.getPageNumber();
		PdfPTable footer = new PdfPTable(3);
		try {
			footer.setWidths(new int[] { 24, 24, 2 });
			footer.setTotalWidth(527f);
			footer.setLockedWidth(true);
			footer.getDefaultCell().setFixedHeight(20);
			footer.getDefaultCell().setBorder(Rectangle.NO_BORDER);
			footer.addCell("");
			footer.getDefaultCell().setHorizontalAlignment(Element.ALIGN_RIGHT);
			footer.addCell(String.format("%d / ", pageNumber));
			PdfPCell cell = new PdfPCell(Image.getInstance(_totalPages));
			cell.setBorder(Rectangle.NO_BORDER);
			footer.addCell(cell);
			// writeSelectedRows places the table's top-left corner at (34, 803) in PDF user space,
			// whose origin is the page's lower-left corner.
			footer.writeSelectedRows(0, -1, 34, 803, writer.getDirectContent());
		} 
		catch (DocumentException de) {
			// ExceptionConverter wraps the checked exception as a runtime one, because the
			// overridden method cannot declare DocumentException.
			throw new ExceptionConverter(de);
		}
	}

	@Override
	public void onOpenDocument(PdfWriter writer, Document document) {
		// A 30×16-point template is created before the first page, so every onEndPage can
		// reference it.
		_totalPages = writer.getDirectContent().createTemplate(30, 16);
	}

	@Override
	public void onCloseDocument(PdfWriter writer, Document document) {
		// At close the writer's page number is one past the last written page, hence the minus
		// one. With 5 pages, getPageNumber returns 6 and "5" is written at (2, 2) inside the
		// template, which every page's strip shows.
		ColumnText.showTextAligned(_totalPages, Element.ALIGN_LEFT, new Phrase(String.valueOf(writer.getPageNumber() - 1)), 2, 2, 0);
	}
	
	/**
	 * Returns the account of whichever subject is set, or null when none is.
	 */
	public Account getAccount() {
		Account account = _account;
		if (account==null) {
			if (_friend!=null) {
				account = _friend.getAccount();
			}
			else if (_category!=null) {
				account = _category.getAccount();
			}
			else if (_operation!=null) {
				account = _operation.getAccount();
			}
		}
		return account;
	}
	
	/**
	 * Base name for the temporary file. A category "Food" in account "Trip" gives "Trip_Food"; an
	 * account subject gives just its name.
	 */
	public String getFileName() {
		if (_account!=null) {
			return _account.getName();
		}
		else if (_friend!=null) {
			return _friend.getAccount().getName() + "_" + _friend.getName();
		}
		else if (_category!=null) {
			return _category.getAccount().getName() + "_" + _category.getName();
		}
		else if (_operation!=null) {
			return _operation.getAccount().getName() + "_" + _operation.getTitle();
		}
		return "";
	}
	
	/**
	 * Paired with restoreLocale around generation, so strings read through _activity follow the
	 * account's locale.
	 */
	public void forceLocale() {
		Account account = getAccount();
		if (account!=null) {
			account.forceResourceLocale(_activity);		
		}
	}
	
	public void restoreLocale() {
		Account account = getAccount();
		if (account!=null) {
			account.restoreLocale(_activity);		
		}
	}
	
	/**
	 * Builds the share text with an HtmlGenerator for the same subject, in the same subject order
	 * as fillInPdf.
	 */
	public void generateEmail() {
		if (_account!=null) {
			HtmlGenerator generator = new HtmlGenerator(_activity, _account);
			generator.generateWhoOwesToWhom(true);
			_html = generator.getHtml();
		}
		else if (_friend!=null) {
			HtmlGenerator generator = new HtmlGenerator(_activity, _friend);
			generator.generateWhoOwesToWhom(true);
			_html = generator.getHtml();
		}
		else if (_category!=null) {
			HtmlGenerator generator = new HtmlGenerator(_activity, _category);
			generator.generateWhoOwesToWhom(true);
			_html = generator.getHtml();
		}
		else if (_operation!=null) {
			HtmlGenerator generator = new HtmlGenerator(_activity, _operation);
			generator.generateWhoOwesToWhom(true);
			_html = generator.getHtml();
		}
	}
	
	public void generate(PdfConfigurator pdfConfig) {
		// A null argument keeps the configuration read in init.
		if (pdfConfig!=null) {
			_pdfConfig = pdfConfig;
		}
		
		// The path is assigned before writing starts, so a failed generation still leaves
		// _filePath set; send and preview then act only if the file exists.
		_filePath = FileManager.getSecureFile(FileManager.Directory.DIR_TMP, getFileName(), "pdf", true, true).getAbsolutePath();

		Document document = new Document();
    	try {
			_pdfWriter = PdfWriter.getInstance(document, new FileOutputStream(_filePath));
			// Registered before open so that onOpenDocument runs and creates the page-total
			// template before any page is started.
			_pdfWriter.setPageEvent(this);
			document.open();
			fillInPdf(document);
			// The closing link table goes after all content; it is separate from the per-page
			// strip drawn in onEndPage.
			addFooter(document);
		} 
    	catch (Exception e) {
			System.err.println(e.getMessage());
			Log.add("Exception while generating PDF file " + _filePath + " : " + e.getMessage());
		}
    	document.close();
	}
	
	/**
	 * Routes to the overload for the subject that is set; with no subject set, nothing is written.
	 */
	public void fillInPdf(Document document) throws MalformedURLException, IOException, DocumentException {
		if (_account!=null) {
			fillInPdf(document, _account);
		}
		else if (_friend!=null) {
			fillInPdf(document, _friend);
		}
		else if (_category!=null) {
			fillInPdf(document, _category);
		}
		else if (_operation!=null) {
			fillInPdf(document, _operation);
		}
	}
	
	/**
	 * Appends the sections enabled in the configuration, in a fixed order. _empty is cleared after
	 * each enabled section even when that section wrote nothing, for example incomes on an account
	 * without income.
	 */
	public void fillInPdf(Document document, Account account) throws DocumentException, IOException {
		if (_pdfConfig.isIncludeDetails()) {
			addAccountDetails(document, account);
			_empty = false;
		}
		
		if (_pdfConfig.isIncludeWhoOwesToWhom()) {
			addWhoOwesToWhom(document, account);
			_empty = false;
		}
		
		if (_pdfConfig.isIncludeBalance()) {
			addAccountBalance(document, account);
			_empty = false;
		}
		
		if (_pdfConfig.isIncludeIncomes()) {
			addIncomesByCategory(document, account);
			_empty = false;
		}
		
		if (_pdfConfig.isIncludeExpenses()) {
			addExpensesByCategory(document, account);
			_empty = false;
		}
		
		if (_pdfConfig.isIncludeOperations()) {
			addExpenses(document, account.getOperations());
			_empty = false;
		}
		if (_pdfConfig.isIncludeFriends()) {
			addFriendReports(document, account);
			_empty = false;
		}
	}
	
	public void fillInPdf(Document document, Friend friend) throws MalformedURLException, DocumentException, IOException {
		// A friend subject produces only that friend's report page.
		addFriendReport(document, friend);
	}
	
	public void fillInPdf(Document document, Category category) throws DocumentException, IOException { 
		// A category subject gets its details block followed by the dated list of its operations.
		addCategoryDetails(document, category);
		addExpenses(document, category.getOperations());
	}

	public void fillInPdf(Document document, Operation operation) throws DocumentException, IOException {
		addOperation(document, operation);
	}

	/**
	 * Builds a two-column header with a 16:84 width split: the logo, then the title in the large
	 * header font followed by the comment in smaller italics. A third cell spans both columns with
	 * only a 2-point top border, drawing a rule in the primary color under the header.
	 */
	public void addHeader(Document document, String title, String comment) throws MalformedURLException, IOException, DocumentException {
		PdfPTable table = new PdfPTable(new float[]{0.16f, 0.84f});
		table.setTotalWidth(TABLE_WIDTH);
		table.setLockedWidth(true);

		Image image = getResImage(R.drawable.logo);
		PdfPCell cell;
		if (image!=null) {
			// The cached logo is rescaled to fit 80×22 points each time, because the same Image
			// object is shared across pages.
			image.scaleToFit(80, 22);
			cell = new PdfPCell(image);
		}
		else {
			cell = new PdfPCell();
			Log.add("ERROR: cannot add icon of logo");
		}
		cell.setBorderWidth(0);
		cell.setPaddingBottom(1);
		table.addCell(cell);

		
		Phrase phrase = new Phrase(title + " ", _fontHeader);
		phrase.add(new Chunk(comment, _fontHeader2));
		cell = new PdfPCell(phrase);
		cell.setBorderWidth(0);
		table.addCell(cell);

		cell = new PdfPCell(new Phrase(""));
		cell.setColspan(2);
		cell.setBorderWidth(0);
		cell.setBorderWidthTop(2);
		cell.setBorderColor(_colorPrimary);
		table.addCell(cell);
		
		document.add(table);
	}
	
	/**
	 * Adds one centered cell holding the footer text followed by a clickable link anchor in the
	 * underlined link font.
	 */
	public void addFooter(Document document) throws DocumentException {
		PdfPTable table = new PdfPTable(1);
		table.setTotalWidth(TABLE_WIDTH);
		table.setLockedWidth(true);

		Paragraph paragraph = new Paragraph(_activity.getString(R.string.pdfFooter) + " ", _fontFooter);
		Anchor anchor = new Anchor(_activity.getString(R.string.pdfLink), _fontLink);
		anchor.setReference("https://play.google.com/store/apps/details?id=com.vellavel.abcba");
		paragraph.add(anchor);
		PdfPCell cell = new PdfPCell(paragraph);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setLeading(10, 1);
		cell.setBorderWidth(0);
		table.addCell(cell);

		document.add(table);
	}
	
	/**
	 * Adds the title and then an empty cell with only a 2-point bottom border, which draws an
	 * underline. Every caller passes a one-column table, so these become two rows.
	 */
	public void addTitle(PdfPTable table, String title) {
		Paragraph paragraph = new Paragraph(title, _fontTitle);
		PdfPCell cell = new PdfPCell(paragraph);
		cell.setLeading(10, 1);
		cell.setBorderWidth(0);
		table.addCell(cell);
		cell = new PdfPCell(new Phrase(""));
		cell.setLeading(5, 1);
		cell.setBorderColor(Color.BLACK);
		cell.setBorderWidth(0);
		cell.setBorderWidthBottom(2);
		table.addCell(cell);
		
	}
	
	/**
	 * setKeepTogether keeps the block on one page when it fits. In the three-column details table
	 * the icon spans four rows in column 1 and the empty cell spans four rows in column 3. The
	 * operation count takes column 2 of row 1, and the next three lines fill column 2 of rows 2 to
	 * 4.
	 */
	public void addAccountDetails(Document document, Account account) throws DocumentException, IOException {
		PdfPTable table = new PdfPTable(1);
		table.setTotalWidth(TABLE_WIDTH);
		table.setLockedWidth(true);
		table.getDefaultCell().setBorder(0);
		table.setKeepTogether(true);
		addTitle(table, _activity.getString(R.string.pdfAccountDetails)); 
		
		PdfPTable detailsTable = new PdfPTable(new float[] { 0.12f, 0.3f, 0.58f });
		detailsTable.setTotalWidth(TABLE_WIDTH);
		detailsTable.setLockedWidth(true);
		detailsTable.setSpacingBefore(10);
				
		PdfPCell cell;
		Image picture = getResImage(account.getIconRes(_activity, "pdf"));
		if (picture!=null) {
			picture.scaleToFit(55, 55); 
			cell = new PdfPCell(picture);
		} 
		else {
			cell = new PdfPCell();
			Log.add("ERROR: cannot add icon of account " + account.getName());
		}
		cell.setBorder(0);
		cell.setRowspan(4);
		
		PdfPCell empty = new PdfPCell(new Phrase(""));
		empty.setRowspan(4);
		empty.setBorder(0);
		
		detailsTable.addCell(cell);
		detailsTable.getDefaultCell().setBorder(0);
		detailsTable.addCell(new Phrase(_activity.getString(R.string.pdfOperationCount) + " " + String.valueOf(account.getOperationCount()), _fontNormal)); 
		detailsTable.addCell(empty);

		detailsTable.addCell(new Phrase(_activity.getString(R.string.pdfCategoryCount) + " " + String.valueOf(account.getCategoryCount()), _fontNormal));
		detailsTable.addCell(new Phrase(_activity.getString(R.string.pdfParticipantCount) + " " + String.valueOf(account.getFriendCount()), _fontNormal)); 
		detailsTable.addCell(new Phrase(_activity.getString(R.string.pdfTotalExpense) + " " + account.getDefaultCurrency().formatPrice(account.getExpense()), _fontNormal));
		
		table.addCell(detailsTable);
		
		document.add(table);
	}
	
	/**
	 * Builds a five-column table, one block per refund: payer picture, payer name, the "owes
	 * amount to" text, payee picture and payee name. The pictures and the amount cell span two
	 * rows, so the second row has free cells only in columns 2 and 5. Those receive the payer's
	 * and payee's operation counts, and a white-bordered spacer spanning all five columns
	 * separates refunds.
	 */
	public void addWhoOwesToWhom(Document document, Account account) throws DocumentException, IOException {
		PdfPTable table = new PdfPTable(1);
		table.setTotalWidth(TABLE_WIDTH);
		table.setLockedWidth(true);
		table.getDefaultCell().setBorder(0);
		table.setKeepTogether(true);
		addTitle(table, _activity.getString(R.string.pdfWhoOwesToWhom));
		
		PdfPTable refundsTable = new PdfPTable(new float[] {  0.04f, 0.35f, 0.22f, 0.04f, 0.35f });
		refundsTable.setTotalWidth(TABLE_WIDTH);
		refundsTable.setLockedWidth(true);
		refundsTable.setSpacingBefore(10);
		refundsTable.getDefaultCell().setBorder(0);

		Image picture;
		for (Refund refund : account.getRefunds().getList()) {
			// Refunds missing either end are left out of the table.
			if (refund.getFromCandidate()!=null && refund.getToCandidate()!=null) {
				picture = getFriendImage(refund.getFromCandidate()._friendOrGroup);
				picture.scaleToFit(20,20);
				PdfPCell imageCell = new PdfPCell(picture);
				imageCell.setBorder(0);
				imageCell.setRowspan(2);
				refundsTable.addCell(imageCell);
		
				Phrase phrase = new Phrase(refund.getFromCandidate()._friendOrGroup.getName(), _fontBold);
				PdfPCell textCellFrom = new PdfPCell(phrase);
				// setLeading(-3, 1) uses a fixed leading of -3 plus one times the font size,
				// pulling the lines of these cells closer together.
				textCellFrom.setLeading(-3, 1);
				textCellFrom.setBorderWidth(0);
				refundsTable.addCell(textCellFrom);

				phrase = new Phrase(_activity.getString(R.string.pdfOwes), _fontNormal);
				Chunk chunkAmount = new Chunk(" " + account.getDefaultCurrency().formatPrice(refund.getAmount()) + " ", _fontBold);
				Chunk chunkTo     = new Chunk(_activity.getString(R.string.pdfTo), _fontNormal);
				phrase.add(chunkAmount);
				phrase.add(chunkTo);
				PdfPCell textCellAmount = new PdfPCell(phrase);
				textCellAmount.setLeading(-3, 1);
				textCellAmount.setBorderWidth(0);
				textCellAmount.setRowspan(2);
				refundsTable.addCell(textCellAmount);
				
				picture = getFriendImage(refund.getToCandidate()._friendOrGroup);
				picture.scaleToFit(20,20);
				imageCell = new PdfPCell(picture);
				imageCell.setBorder(0);
				imageCell.setRowspan(2);
				refundsTable.addCell(imageCell);
		
				phrase = new Phrase(refund.getToCandidate()._friendOrGroup.getName(), _fontBold);
				PdfPCell textCellTo = new PdfPCell(phrase);
				textCellTo.setLeading(-3, 1);
				textCellTo.setBorderWidth(0);
				refundsTable.addCell(textCellTo);

				int opCount = refund.getFromCandidate()._friendOrGroup.getOperationCount();
				// Counts of 0 and 1 both use the singular wording; only counts above 1 use the
				// plural.
				if (opCount>1) {
					phrase  = new Phrase(String.valueOf(opCount) + " " + _activity.getString(R.string.pdfNOperations), _fontSecondary);
				}
				else {
					phrase  = new Phrase(String.valueOf(opCount) + " " + _activity.getString(R.string.pdfNOperation), _fontSecondary);
				}
				
				PdfPCell textCellFromOperations = new PdfPCell(phrase);
				textCellFromOperations.setLeading(-3, 1);
				textCellFromOperations.setBorderWidth(0);
				refundsTable.addCell(textCellFromOperations);
				opCount = refund.getToCandidate()._friendOrGroup.getOperationCount();
				if (opCount>1) {
					phrase  = new Phrase(String.valueOf(opCount) + " " + _activity.getString(R.string.pdfNOperations), _fontSecondary);
				}
				else {
					phrase  = new Phrase(String.valueOf(opCount) + " " + _activity.getString(R.string.pdfNOperation), _fontSecondary);
				}
				PdfPCell textCellToOperations = new PdfPCell(phrase);
				textCellToOperations.setLeading(-3, 1);
				textCellToOperations.setBorderWidth(0);
				refundsTable.addCell(textCellToOperations);

				PdfPCell emptyCell = new PdfPCell();
				emptyCell.setBorder(Rectangle.BOTTOM);
				emptyCell.setBorderColor(Color.WHITE);
				emptyCell.setColspan(5);
				refundsTable.addCell(emptyCell);
			}
		}
		
		table.addCell(refundsTable);
		
		document.add(table);
	}
	
	/**
	 * Same layout idea as the account details, over two rows. The icon and the italic description
	 * each span two rows in columns 1 and 3, and column 2 receives the operation count and then
	 * the total expense.
	 */
	public void addCategoryDetails(Document document, Category category) throws DocumentException, IOException {
		PdfPTable table = new PdfPTable(1);
		table.setTotalWidth(TABLE_WIDTH);
		table.setLockedWidth(true);
		table.getDefaultCell().setBorder(0);
		addTitle(table, String.format(_activity.getString(R.string.pdfDetailsOfCategory), category.getName()));
		
		PdfPTable detailsTable = new PdfPTable(new float[] { 0.07f, 0.3f, 0.63f });
		detailsTable.setTotalWidth(TABLE_WIDTH);
		detailsTable.setLockedWidth(true);
		detailsTable.setSpacingBefore(10);
		
		
		PdfPCell cell;
		Image picture = getResImage(category.getIconRes(_activity, "pdf")); 
		if (picture!=null) {
			picture.scaleToFit(35, 35);
			cell = new PdfPCell(picture);
		}
		else {
			cell = new PdfPCell();
			Log.add("ERROR: cannot add icon of category " + category.getName());
		}
		cell.setBorder(0);
		cell.setRowspan(2);
		
		PdfPCell cellDescription = new PdfPCell(new Phrase(category.getDescription(), _fontDescription));
		cellDescription.setRowspan(2);
		cellDescription.setBorder(0);
		
		detailsTable.addCell(cell);
		detailsTable.getDefaultCell().setBorder(0);
		detailsTable.addCell(new Phrase(_activity.getString(R.string.pdfOperationCount) + " " + String.valueOf(category.getOperationCount()), _fontNormal));
		detailsTable.addCell(cellDescription);
		detailsTable.addCell(new Phrase(_activity.getString(R.string.pdfTotalExpense) + " " + category.getAccount().getDefaultCurrency().formatPrice(category.getExpense()), _fontNormal));
		
		table.addCell(detailsTable);
		
		document.add(table);
	}
	
	/**
	 * Puts two 250-point tables side by side: members with a negative balance on the left and
	 * those with a zero or positive balance on the right.
	 */
	public void addAccountBalance(Document document, Account account) throws DocumentException, IOException {
		PdfPTable table = new PdfPTable(1);
		table.setTotalWidth(TABLE_WIDTH);
		table.setLockedWidth(true);
		table.getDefaultCell().setBorder(0);
		table.setKeepTogether(true);
		addTitle(table, _activity.getString(R.string.pdfBalance));
		
		PdfPTable balanceTable = new PdfPTable(2);
		balanceTable.setTotalWidth(TABLE_WIDTH);
		balanceTable.setLockedWidth(true);
		balanceTable.setSpacingBefore(10);
		balanceTable.getDefaultCell().setBorder(0);
		
		PdfPTable leftTable = new PdfPTable(new float[] { 0.08f, 0.92f });
		leftTable.setTotalWidth(TABLE_WIDTH/2);
		leftTable.setLockedWidth(true);
		PdfPTable rightTable = new PdfPTable(new float[] { 0.08f, 0.92f });
		rightTable.setTotalWidth(TABLE_WIDTH/2);
		rightTable.setLockedWidth(true);
		
		// debtors are taken from the start of the list, creditors from its end
		List<FriendOrGroup> friends = account.getFriendsAndGroups().getList();
		Iterator<FriendOrGroup> iterator = friends.iterator();
		ListIterator<FriendOrGroup> reverseIterator = friends.listIterator(friends.size());
		double balance, balanceR;
		FriendOrGroup friend, friendR;
		// Both iterators move one element per pass and stop together after friends.size() steps,
		// so every entry is tested once for each side. The right-hand table therefore lists its
		// entries in reverse list order.
		while (iterator.hasNext()) {
			friend  = iterator.next();
			friendR = reverseIterator.previous();
			balance  = friend.getBalance();
			balanceR = friendR.getBalance();
			// Entries with an empty name are left out of both sides.
			if (friend.getName().length()>0 && balance < 0.0) {
				addFriendToTable(friend, leftTable);
			}
			if (friendR.getName().length()>0 && balanceR>=0.0) { 
				addFriendToTable(friendR, rightTable);
			}
		}
		
		balanceTable.addCell(leftTable);
		balanceTable.addCell(rightTable);
				
		table.addCell(balanceTable);
		document.add(table);
	}
	
	/**
	 * Adds a member's block to a two-column table: the picture spanning two rows, the name with a
	 * colored balance sentence, the operation count, and then a white spacer across both columns.
	 */
	public void addFriendToTable(FriendOrGroup friend, PdfPTable table) throws BadElementException, MalformedURLException, IOException {
		Image picture = getFriendImage(friend);
		picture.scaleToFit(20,20);
		PdfPCell cell = new PdfPCell(picture);
		cell.setBorder(0);
		cell.setRowspan(2);
		table.addCell(cell);

		double balance =  friend.getBalance();
		Phrase phrase = new Phrase(friend.getName(), _fontBold);
		// Balances within half a cent of zero count as settled. 0.004 prints "doesn't owe
		// anything", -0.01 prints "owes 0.01" with the sign removed by negation, and exactly
		// -0.005 falls into the owes branch.
		if (balance>0.005) {
			phrase.add(new Chunk(" " + _activity.getString(R.string.pdfMustReceive) + " " + friend.getAccount().getDefaultCurrency().formatPrice(balance), _fontPositive));
		}
		else if (balance>-0.005) {
			phrase.add(new Chunk(" " + _activity.getString(R.string.pdfDoestOweAnything) + " (" + friend.getAccount().getDefaultCurrency().formatPrice(balance) + ")", _fontPositive));
		}
		else {
			phrase.add(new Chunk(" " + _activity.getString(R.string.pdfOwes) + " " + friend.getAccount().getDefaultCurrency().formatPrice(-balance), _fontNegative));
		}
		PdfPCell cellName = new PdfPCell(phrase);
		cellName.setLeading(-3, 1);
		cellName.setBorderWidth(0);
		table.addCell(cellName);

		int opCount = friend.getOperationCount();
		if (opCount>1) {
			phrase = new Phrase(String.valueOf(opCount) + " " + _activity.getString(R.string.pdfNOperations), _fontSecondary);
		}
		else {
			phrase = new Phrase(String.valueOf(opCount) + " " + _activity.getString(R.string.pdfNOperation), _fontSecondary);
		}
		
		PdfPCell cellOperations = new PdfPCell(phrase);
		cellOperations.setLeading(-3, 1);
		cellOperations.setBorderWidth(0);
		table.addCell(cellOperations);

		PdfPCell cellEmpty = new PdfPCell();
		cellEmpty.setBorder(Rectangle.BOTTOM);
		cellEmpty.setBorderColor(Color.WHITE);
		cellEmpty.setColspan(2);
		table.addCell(cellEmpty);
	}
	
	/**
	 * Lists each named category with expenses above 0.005 in a 150-point column, and places a pie
	 * chart of the same amounts in the wider right column.
	 */
	public void addExpensesByCategory(Document document, Account account) throws DocumentException, MalformedURLException, IOException {
		PdfPTable table = new PdfPTable(1);
		table.setTotalWidth(TABLE_WIDTH);
		table.setLockedWidth(true);
		table.getDefaultCell().setBorder(0);
		table.setKeepTogether(true);
		addTitle(table, _activity.getString(R.string.pdfExpenseByCategory));
		
		PdfPTable contentTable = new PdfPTable(new float[] { 0.3f, 0.7f });
		contentTable.setTotalWidth(TABLE_WIDTH);
		contentTable.setLockedWidth(true);
		contentTable.setSpacingBefore(10);
		contentTable.getDefaultCell().setBorder(0);
		
		PdfPTable tableCat = new PdfPTable(new float[] { 0.14f, 0.88f });
		tableCat.setTotalWidth(150);
		tableCat.setLockedWidth(true);
		
		
		PdfPCell cell;
		ViewChartPie pieChart = new ViewChartPie(_activity);
		List<ViewChartPie.Value> values = new ArrayList<ViewChartPie.Value>();
		int chartWidth = 1050;
		// The chart is drawn at 1050×525 pixels and later fitted into 350×175 points, giving it a
		// finer resolution than its printed size.
		int chartHeight = (chartWidth*1)/2;
		for (Category category : account.getCategories().getList()) {
			if (category.getName().length()>0 && category.getExpense()>0.005) {
				Image picture = getResImage(category.getIconRes(_activity, "pdf")); 
				if (picture!=null) {
					picture.scaleToFit(20, 20); 
					cell = new PdfPCell(picture);
				}
				else {
					cell = new PdfPCell();
					Log.add("ERROR: cannot add icon of category " + category.getName());
				}
				cell.setBorder(0);
				cell.setRowspan(2);
				tableCat.addCell(cell);
				
				Phrase phrase = new Phrase(category.getName() + ": " + account.getDefaultCurrency().formatPrice(category.getExpense()), _fontBold);
				PdfPCell cellName = new PdfPCell(phrase);
				cellName.setLeading(-3, 1);
				cellName.setBorderWidth(0);
				tableCat.addCell(cellName);
				
				if (category.getExpenseCount()>1) {
					phrase = new Phrase(String.valueOf(category.getExpenseCount()) + " " + _activity.getString(R.string.pdfNExpenses), _fontSecondary);
				}
				else {
					phrase = new Phrase(String.valueOf(category.getExpenseCount()) + " " + _activity.getString(R.string.pdfNExpense), _fontSecondary);
				}
				PdfPCell cellOperations = new PdfPCell(phrase);
				cellOperations.setLeading(-3, 1);
				cellOperations.setBorderWidth(0);
				tableCat.addCell(cellOperations);
				
				PdfPCell cellEmpty = new PdfPCell();
				cellEmpty.setBorder(Rectangle.BOTTOM);
				cellEmpty.setBorderColor(Color.WHITE);
				cellEmpty.setColspan(2);
				tableCat.addCell(cellEmpty);
				
				if (category.getExpense()>0.005) {
					ViewChartPie.Value value = pieChart.getNewValue();
					value.setLabel(category.getName(), "");
					value._value = (float)category.getExpense();
					values.add(value);
				}
			}
		}
		
		
		contentTable.addCell(tableCat);
		
		// A pie is drawn only for two or more slices; otherwise an empty phrase fills the second
		// column so the table row is complete.
		if (values.size()>1) {
			// Passes this as the label writer, so getOtherLabel supplies the text of the chart's
			// "other" label.
			pieChart.setValues(values, (AppAbcba)_activity.getApplication(), this);
			
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			Bitmap bitmap = pieChart.drawBitmap(chartWidth, chartHeight, true);
			if (bitmap!=null) {
				// The quality argument has no effect for PNG, which is lossless.
				bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
				Image picture = Image.getInstance(stream.toByteArray());
				picture.scaleToFit(350,350/2);
				cell = new PdfPCell(picture);
				cell.setBorder(0);
				contentTable.addCell(cell);
			}
		}
		else {
			contentTable.addCell(new Phrase(""));
		}
				
		table.addCell(contentTable);
		
		document.add(table);
	}
	
	/**
	 * Income counterpart of addExpensesByCategory with the same layout. Nothing at all is written
	 * when the account has no income.
	 */
	public void addIncomesByCategory(Document document, Account account) throws DocumentException, MalformedURLException, IOException {
		if (account.hasIncome()) {
			PdfPTable table = new PdfPTable(1);
			table.setTotalWidth(TABLE_WIDTH);
			table.setLockedWidth(true);
			table.getDefaultCell().setBorder(0);
			table.setKeepTogether(true);
			addTitle(table, _activity.getString(R.string.pdfIncomeByCategory));
			
			PdfPTable contentTable = new PdfPTable(new float[] { 0.3f, 0.7f });
			contentTable.setTotalWidth(TABLE_WIDTH);
			contentTable.setLockedWidth(true);
			contentTable.setSpacingBefore(10);
			contentTable.getDefaultCell().setBorder(0);
			
			PdfPTable tableCat = new PdfPTable(new float[] { 0.14f, 0.88f });
			tableCat.setTotalWidth(150);
			tableCat.setLockedWidth(true);
			
			
			PdfPCell cell;
			ViewChartPie pieChart = new ViewChartPie(_activity);
			List<ViewChartPie.Value> values = new ArrayList<ViewChartPie.Value>();
			int chartWidth = 1050;
			int chartHeight = (chartWidth*1)/2;
			for (Category category : account.getCategories().getList()) {
				if (category.getName().length()>0 && category.getIncome()>0.005) {
					Image picture = getResImage(category.getIconRes(_activity, "pdf")); 
					if (picture!=null) {
						picture.scaleToFit(20, 20); 
						cell = new PdfPCell(picture);
					}
					else {
						cell = new PdfPCell();
						Log.add("ERROR: cannot add icon of category " + category.getName());
					}
					cell.setBorder(0);
					cell.setRowspan(2);
					tableCat.addCell(cell);
					
					Phrase phrase = new Phrase(category.getName() + ": " + account.getDefaultCurrency().formatPrice(category.getIncome()), _fontBold);
					PdfPCell cellName = new PdfPCell(phrase);
					cellName.setLeading(-3, 1);
					cellName.setBorderWidth(0);
					tableCat.addCell(cellName);
					
					if (category.getIncomeCount()>1) {
						phrase = new Phrase(String.valueOf(category.getIncomeCount()) + " " + _activity.getString(R.string.pdfNIncomes), _fontSecondary);
					}
					else {
						phrase = new Phrase(String.valueOf(category.getIncomeCount()) + " " + _activity.getString(R.string.pdfNIncome), _fontSecondary);
					}
					PdfPCell cellOperations = new PdfPCell(phrase);
					cellOperations.setLeading(-3, 1);
					cellOperations.setBorderWidth(0);
					tableCat.addCell(cellOperations);
					
					PdfPCell cellEmpty = new PdfPCell();
					cellEmpty.setBorder(Rectangle.BOTTOM);
					cellEmpty.setBorderColor(Color.WHITE);
					cellEmpty.setColspan(2);
					tableCat.addCell(cellEmpty);
					
					if (category.getIncome()>0.005) {
						ViewChartPie.Value value = pieChart.getNewValue();
						value.setLabel(category.getName(), "");
						value._value = (float)category.getIncome();
						values.add(value);
					}
				}
			}
			
			
			contentTable.addCell(tableCat);
			
			if (values.size()>1) {
				pieChart.setValues(values, (AppAbcba)_activity.getApplication(), this);
				
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				Bitmap bitmap = pieChart.drawBitmap(chartWidth, chartHeight, true);
				if (bitmap!=null) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
					Image picture = Image.getInstance(stream.toByteArray());
					picture.scaleToFit(350,350/2);
					cell = new PdfPCell(picture);
					cell.setBorder(0);
					contentTable.addCell(cell);
				}
			}
			else {
				contentTable.addCell(new Phrase(""));
			}
					
			table.addCell(contentTable);
			
			document.add(table);

		}
	}
	

	
	/**
	 * Writes the dated operation list for an account or category subject, one small keep-together
	 * table per operation inside one page-spanning table. The operations are grouped by date
	 * string: a date band row is emitted each time the date changes, and the band's phrase is kept
	 * so that date's total can be appended afterwards.
	 */
	public void addExpenses(Document document, Operations operations) throws DocumentException, MalformedURLException, IOException {
		Image picture;

		PdfPTable table = new PdfPTable(1);
		table.setTotalWidth(TABLE_WIDTH);
		table.setLockedWidth(true);
		table.getDefaultCell().setBorder(0);
		
		// Only the account or category subject is consulted, which covers the two callers that
		// reach this method.
		boolean hasIncome = false;
		if (_account!=null && _account.hasIncome()) {
			hasIncome = true;
		}
		else if (_category!=null && _category.getAccount().hasIncome()) {
			hasIncome = true;
		}
		
		boolean isManagingWallet = false;
		if (_account!=null && _account.isManagingWallet()) {
			isManagingWallet = true;
		}
		else if (_category!=null && _category.getAccount().isManagingWallet()) {
			isManagingWallet = true;
		}
		
		if (!hasIncome && !isManagingWallet) {
			addTitle(table,  _activity.getString(R.string.pdfExpenses));
		} else {
			addTitle(table,  _activity.getString(R.string.pdfOperations));
		}
		
		PdfPCell textCell;
		String date = "";
		Phrase phrase = null;
		Phrase subPhrase = null;
		double dateTotalInDefaultCurrency = 0;
		boolean dateConfirmationRequired = false;
		float[] colsWidth = new float[] { 0.04f, 0.96f };
		for (Operation operation : operations.getList()) {
			if (operation.getTitle().length()>0) {
				if (!date.equals(operation.getDateString())) {
					date = operation.getDateString();
					// A band gets a total only when the summed expense and income amounts are
					// above zero. A date holding only debts or refunds therefore shows no total.
					if (dateTotalInDefaultCurrency>0) {
						addDateTotal(subPhrase, operation.getAccount(), dateTotalInDefaultCurrency, dateConfirmationRequired);
						dateTotalInDefaultCurrency = 0;
						dateConfirmationRequired = false;
					}
					subPhrase = new Phrase(date, _fontNormal);
					textCell = new PdfPCell(subPhrase);
					textCell.setColspan(2);
					textCell.setBorderWidth(0);
					textCell.setBackgroundColor(_colorDate);
					table.addCell(textCell);
				}
				
				PdfPTable tableOp = new PdfPTable(colsWidth);
				tableOp.setTotalWidth(TABLE_WIDTH);
				tableOp.setLockedWidth(true);
				tableOp.setKeepTogether(true);
				
				PdfPCell cell;
				picture = getResImage(operation.getIconRes(_activity, "pdf"));
				if (picture!=null) {
					picture.scaleToFit(20, 20); 
					cell = new PdfPCell(picture);
				}
				else {
					cell = new PdfPCell();
					Log.add("ERROR: cannot add icon of operation " + operation.getTitle());
				}
				cell.setBorder(0);
				cell.setLeading(22, 1);
				// The icon spans three rows for expenses and incomes, which have a title, a payers
				// line and a "for" line. Other types span two rows because they have no "for"
				// line.
				cell.setRowspan(operation.getType()==Operation.Type.TYP_EXPENSE || operation.getType()==Operation.Type.TYP_INCOME ? 3:2);
				tableOp.addCell(cell);					
				
				String title = operation.getExpenseStringInOperationCurrencyWithoutConfirm();
				if (!operation.getCurrency().isDefault()) {
					 title += "/" + operation.getExpenseStringInDefaultCurrencyWithoutConfirm(); 
				}
				if (hasIncome) {
					// With income in the account, the amount is colored by type: debts and refunds
					// in plain bold, incomes in green, and everything else in red.
					switch (operation.getType()) {
					case TYP_DEBT: 
					case TYP_REFUND: 
						phrase = new Phrase(title, _fontBold); break;
					case TYP_INCOME:
						phrase = new Phrase(title, _fontPositive); break;
					default: phrase = new Phrase(title, _fontNegative); break;
					}
				}
				else {
					phrase = new Phrase(title, _fontBold);
				}
				if (operation.isToBeConfirmed()) {
					phrase.add(new Chunk(" " + _activity.getString(R.string.pdfToBeConfirmed), _fontFooter));
					dateConfirmationRequired = true;
				}
				String header = "";
				if ((operation.getType()==Operation.Type.TYP_EXPENSE || operation.getType()==Operation.Type.TYP_INCOME) && operation.getCategory()!=null) {
					header += " : " + operation.getCategory().getName();
					dateTotalInDefaultCurrency += operation.getExpenseInDefaultCurrency();
				}
				header += " : " + operation.getTitle();
				if (_pdfConfig.isIncludeOperationTimes()) {
					Calendar calendar = operation.getCalendar();
					String timeStr = String.format(_activity.getString(R.string.formatHour), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
					// The time is appended only when the title does not already contain the same
					// formatted hour, so it is not shown twice.
					if (!operation.getTitle().contains(timeStr)) header += ", " + operation.getTimeString();
				}
				if (_pdfConfig.isIncludeOperationLocations() && !operation.getLocation().isEmpty()) {
					header += ", " + operation.getLocation(); 
				}
				// Withdrawals and changes never show a payment type.
				if (operation.getPaymentType()!=Operation.PaymentType.PTYP_UNKNOWN && operation.getType()!=Operation.Type.TYP_WITHDRAWAL && operation.getType()!=Operation.Type.TYP_CHANGE) {
					header += ", " + _activity.getString(operation.getPaymentTextRes());
				}
				
				phrase.add(new Chunk(header, _fontBold));
				if (operation.getComment().length()>0) {
					phrase.add(new Chunk("\n" + operation.getComment(), _fontDescription));
				}
				
				PdfPCell textCellOp = new PdfPCell(phrase);
				textCellOp.setBorderWidth(0);
				tableOp.addCell(textCellOp);
	
				String payers = "";
				String participants = "";
				Friend lastPayer = null;
				Friend lastParticipant = null;
				for (Map.Entry<Friend,Allotment> entry : operation.getAllotments().getFriendMap().entrySet()) {
				    Allotment allotment = entry.getValue();
					if (allotment.hasExpense()) {
						// lastPayer serves only as a first-entry flag, so a separator comes before
						// every name except the first.
						if (lastPayer==null) {
							lastPayer = allotment.getFriend();
						}
						else {
							payers += ", ";
						}
						payers += allotment.getFriend().getShortName();
						// With several payers each name gets its amount in brackets. The whole
						// string so far is rebuilt as payers + "(" + amount + ")". Tracing A
						// paying 10 and B paying 5 gives "A(10)" and then "A(10), B(5)".
						if (operation.getPayerCount()>1) {
							title = payers + "(" + allotment.getExpenseStringInOperationCurrency();
							if (!operation.getCurrency().isDefault()) {
								title += "/" + allotment.getExpenseStringInDefaultCurrency();
							}
							payers = title + ")";
						}
					}
					if (allotment.hasParticipation()) {
						if (lastParticipant==null) {
							lastParticipant = allotment.getFriend();
						}
						else {
							participants += ", ";
						}
						participants += allotment.getFriend().getShortName();
						if (operation.getParticipantCount()>1) {
							title = participants + "(" + allotment.getParticipationStringInOperationCurrency();
							if (!operation.getCurrency().isDefault()) 
								title += "/" + allotment.getParticipationStringInDefaultCurrency();
							participants = title + ")";
						}
					}
				}
				
				switch (operation.getType()) {
				case TYP_DEBT:
					// Debts and refunds name both sides through a format string; with no payer the
					// line is left empty.
					if (operation.getPayerCount()==1) {
						phrase = new Phrase(String.format(_activity.getString(R.string.pdfOwesThisMoneyTo), payers, participants), _fontSecondary);
					}
					else if (operation.getPayerCount()>1) {
						phrase = new Phrase(String.format(_activity.getString(R.string.pdfOweTo), payers, participants), _fontSecondary);
					}
					else {
						phrase = new Phrase("");
					}
					break;
				case TYP_REFUND:
					if (operation.getPayerCount()==1) {
						phrase = new Phrase(String.format(_activity.getString(R.string.pdfGaveThisMoneyTo), payers, participants), _fontSecondary);
					}
					else if (operation.getPayerCount()>1) {
						phrase = new Phrase(String.format(_activity.getString(R.string.pdfGaveTo), payers, participants), _fontSecondary);
					}
					else {
						phrase = new Phrase(""); 
					}
					break;
				case TYP_INCOME: 
					phrase = new Phrase(_activity.getString(R.string.pdfReceivedBy) + " " + payers, _fontSecondary);
					break;
				case TYP_WITHDRAWAL:
					phrase = new Phrase(_activity.getString(R.string.pdfWithdrewBy) + " " + payers, _fontSecondary);
					break;
				case TYP_CHANGE:
					phrase = new Phrase(_activity.getString(R.string.pdfChangedBy) + " " + payers, _fontSecondary);
					break;					
				default:
					phrase = new Phrase(_activity.getString(R.string.pdfPaidBy) + " " + payers, _fontSecondary);
					break;
				}
				
				PdfPCell textCellPayers = new PdfPCell(phrase);
				textCellPayers.setPaddingTop(-1);
				textCellPayers.setBorderWidth(0);
				tableOp.addCell(textCellPayers);
				
				if (operation.getType()==Operation.Type.TYP_EXPENSE || operation.getType()==Operation.Type.TYP_INCOME) {
					phrase = new Phrase(_activity.getString(R.string.pdfFor) + " " + participants, _fontSecondary);
					PdfPCell textCellBuyers = new PdfPCell(phrase);
					textCellBuyers.setPaddingTop(-1);
					textCellBuyers.setBorderWidth(0);
					tableOp.addCell(textCellBuyers);
				}
				
				
				Receipt receipt = operation.getReceipt();
				// Receipt failures, including Errors such as running out of memory, are logged and
				// skipped so the rest of the list is still written.
				if (_pdfConfig.isIncludeReceipts() && receipt!=null) {
					try {
						addReceipt(tableOp, receipt);
					}
					catch (Exception e) {
						System.err.println(e.getMessage());
						Log.add("Cannot add receipt of operation " + operation.getTitle() + ": " + e.getMessage());
					}
					catch (Error e) {
						Log.add("Cannot add receipt of operation " + operation.getTitle() + ": " + e.getMessage());
					}
				}
					
			   	table.addCell(tableOp);
			}
		}
		// Flushes the total of the last date, which no later date change would otherwise trigger.
		if (dateTotalInDefaultCurrency>0) {
			addDateTotal(subPhrase, getAccount(), dateTotalInDefaultCurrency, dateConfirmationRequired);
		}
		
		document.add(table);
	}

	/**
	 * Appends a date's total to that date's header, with "≈" when any of its operations awaits
	 * confirmation.
	 */
	private void addDateTotal(Phrase header, Account account, double total, boolean confirmationRequired) {
		// The header must be the phrase of a date band already created; callers only reach this
		// with a positive total, which implies such a band exists. A total of 42.5 awaiting
		// confirmation appends ": ≈" followed by the formatted price.
		header.add(": " + (confirmationRequired ? "\u2248" : "") + account.getDefaultCurrency().formatPrice(total));
	}
	
	/**
	 * Adds a receipt below an operation when its file exists: PDF pages as a four-column grid of
	 * thumbnails, or a JPG image. Other types add nothing. The preceding _emptyCell sits in the
	 * icon column, so the receipt lands in the wide text column.
	 */
	public void addReceipt(PdfPTable tableReceipts, Receipt receipt) throws IOException, BadElementException {
		PdfPCell cell;
		File file = receipt.getFile();
		if (file!=null && file.exists()) {
			switch (receipt.getType()) {
			case PDF :
				PdfPTable tableFiles = new PdfPTable(4);
				PdfReader reader = new PdfReader(receipt.getFile().getAbsolutePath());
				int pageCount = reader.getNumberOfPages();
				for(int i=1; i<=pageCount; i++) {
					// Imports through _pdfWriter, so this works only while generate's writer is
					// open.
					PdfImportedPage page = _pdfWriter.getImportedPage(reader, i);
					Image picture = Image.getInstance(page);
					picture.setBorderWidth(2);
					picture.setBorderColor(Color.BLACK);
					PdfPTable tableImg = new PdfPTable(1);
					tableImg.addCell(picture);
					cell = new PdfPCell(tableImg);
					cell.setPadding(2);
					cell.setBorder(0);
					tableFiles.addCell(cell);
				}
				// fill the last row of the 4-column grid
				pageCount = (4 - (pageCount%4)) % 4;
				for (int i=0; i<pageCount; i++) {
					tableFiles.addCell(_emptyCell);
				}
				
				tableReceipts.addCell(_emptyCell);
				cell = new PdfPCell(tableFiles);
				cell.setBorder(0);
				tableReceipts.addCell(cell);
				break;
			case JPG :
				Image picture = Image.getInstance(file.getAbsolutePath());
				// The JPG is fitted into 150×150 points and framed with a 2-point black border on
				// all four sides.
				picture.scaleToFit(150,150);
				picture.setBorder(Rectangle.TOP | Rectangle.BOTTOM | Rectangle.LEFT | Rectangle.RIGHT);
				picture.setBorderWidth(2);
				picture.setBorderColor(Color.BLACK);
				cell = new PdfPCell(picture);
				cell.setBorder(0);
				tableReceipts.addCell(_emptyCell);
				tableReceipts.addCell(cell);
				break;
			default :
				break;
			}
		}
	}
	
	/**
	 * Writes a single operation as a date band and a white spacer, followed by an operation table
	 * like the list version. Here the "to be confirmed" text is appended to the title and turns
	 * the whole title red, and the payment type appears in brackets for every type.
	 */
	public void addOperation(Document document, Operation operation) throws DocumentException, MalformedURLException, IOException {
		Image picture;

		PdfPTable table = new PdfPTable(1);
		table.setTotalWidth(TABLE_WIDTH);
		table.setLockedWidth(true);
		table.getDefaultCell().setBorder(0);
		
		PdfPCell textCellDate;
		Phrase phraseDate = new Phrase(operation.getDateString(), _fontNormal);
		textCellDate = new PdfPCell(phraseDate);
		textCellDate.setBorderWidth(0);
		textCellDate.setBackgroundColor(_colorDate);
		table.addCell(textCellDate);
				
		textCellDate = new PdfPCell();
		textCellDate.setBorder(Rectangle.BOTTOM);
		textCellDate.setBorderColor(Color.WHITE);
		table.addCell(textCellDate);

		PdfPTable tableOp = new PdfPTable(new float[] { 0.04f, 0.96f });
		tableOp.setTotalWidth(TABLE_WIDTH);
		tableOp.setLockedWidth(true);
		tableOp.setKeepTogether(true);
		
		PdfPCell cell;
		picture = getResImage(operation.getIconRes(_activity, "pdf"));
		if (picture!=null) {
			picture.scaleToFit(20, 20); 
			cell = new PdfPCell(picture);
		}
		else {
			cell = new PdfPCell();
			Log.add("ERROR: cannot add icon of operation " + operation.getTitle());
		}
		cell.setBorder(0);
		cell.setLeading(22, 1);
		cell.setRowspan(operation.getType()==Operation.Type.TYP_EXPENSE || operation.getType()==Operation.Type.TYP_INCOME ? 3:2);
		tableOp.addCell(cell);					
		
		Phrase phrase;
		
		String title = operation.getExpenseStringInOperationCurrencyWithoutConfirm();
		if (!operation.getCurrency().isDefault()) {
			 title += "/" + operation.getExpenseStringInDefaultCurrencyWithoutConfirm(); 
		}
		if (operation.isToBeConfirmed()) {
			title += _activity.getString(R.string.pdfToBeConfirmed);
		}
		if ((operation.getType()==Operation.Type.TYP_EXPENSE || operation.getType()==Operation.Type.TYP_INCOME) && operation.getCategory()!=null) {
			title += ": " + operation.getCategory().getName();
		}
		title += ": " + operation.getTitle();
		if (operation.getPaymentType()!=Operation.PaymentType.PTYP_UNKNOWN) {
			title += " (" + _activity.getString(operation.getPaymentTextRes()) + ")";
		}
		if (operation.isToBeConfirmed()) {
			phrase = new Phrase(title, _fontNegative);
		}
		else {
			phrase = new Phrase(title, _fontBold);
		}
		if (operation.getComment().length()>0) {
			phrase.add(new Chunk("\n" + operation.getComment(), _fontDescription));
		}
		
		PdfPCell textCellOp = new PdfPCell(phrase);
		textCellOp.setBorderWidth(0);
		tableOp.addCell(textCellOp);

		String payers = "";
		String participants = "";
		Friend lastPayer = null;
		Friend lastParticipant = null;
		for (Map.Entry<Friend,Allotment> entry : operation.getAllotments().getFriendMap().entrySet()) {
			Allotment allotment = entry.getValue();
			if (allotment.hasExpense()) {
				if (lastPayer==null) {
					lastPayer = allotment.getFriend();
				}
				else {
					payers += ", ";
				}
				payers += allotment.getFriend().getShortName();
				if (operation.getPayerCount()>1) {
					title = payers + "(" + allotment.getExpenseStringInOperationCurrency();
					if (!operation.getCurrency().isDefault()) 
						title += "/" + allotment.getExpenseStringInDefaultCurrency();
					payers = title + ")";
				}

			}
			if (allotment.hasParticipation()) {
				if (lastParticipant==null) {
					lastParticipant = allotment.getFriend();
				}
				else {
					participants += ", ";
				}
				participants += allotment.getFriend().getShortName();
				if (operation.getParticipantCount()>1) {
					title = participants + "(" + allotment.getParticipationStringInOperationCurrency();
					if (!operation.getCurrency().isDefault()) 
						title += "/" + allotment.getParticipationStringInDefaultCurrency();
					participants = title + ")";
				}
			}
		}
		
		switch (operation.getType()) {
		case TYP_DEBT:
			if (operation.getPayerCount()==1) {
				phrase = new Phrase(String.format(_activity.getString(R.string.pdfOwesThisMoneyTo), payers, participants), _fontSecondary);
			}
			else if (operation.getPayerCount()>1) {
				phrase = new Phrase(String.format(_activity.getString(R.string.pdfOweTo), payers, participants), _fontSecondary);
			}
			else {
				phrase = new Phrase("");
			}
			break;
		case TYP_REFUND:
			if (operation.getPayerCount()==1) {
				phrase = new Phrase(String.format(_activity.getString(R.string.pdfGaveThisMoneyTo), payers, participants), _fontSecondary);
			}
			else if (operation.getPayerCount()>1) {
				phrase = new Phrase(String.format(_activity.getString(R.string.pdfGaveTo), payers, participants), _fontSecondary);
			}
			else {
				phrase = new Phrase("");
			}
			break;
		case TYP_INCOME:
			phrase = new Phrase(_activity.getString(R.string.pdfReceivedBy) + " " + payers, _fontSecondary);
			break;
		case TYP_WITHDRAWAL:
			phrase = new Phrase(_activity.getString(R.string.pdfWithdrewBy) + " " + payers, _fontSecondary);
			break;
		case TYP_CHANGE:
			phrase = new Phrase(_activity.getString(R.string.pdfChangedBy) + " " + payers, _fontSecondary);
			break;
		default:
			phrase = new Phrase(_activity.getString(R.string.pdfPaidBy) + " " + payers, _fontSecondary);
		    break;
		}

		PdfPCell textCellPayers = new PdfPCell(phrase);
		textCellPayers.setPaddingTop(-1);
		textCellPayers.setBorderWidth(0);
		tableOp.addCell(textCellPayers);
		
		if (operation.getType()==Operation.Type.TYP_EXPENSE || operation.getType()==Operation.Type.TYP_INCOME) {
			phrase = new Phrase(_activity.getString(R.string.pdfFor) + " " + participants, _fontSecondary);
			PdfPCell textCellBuyers = new PdfPCell(phrase);
			textCellBuyers.setPaddingTop(-1);
			textCellBuyers.setBorderWidth(0);
			tableOp.addCell(textCellBuyers);
		}
		
		if (_pdfConfig.isIncludeReceipts() && operation.getReceipt()!=null) {
			try {
			File file = operation.getReceipt().getFile();
			if (operation.getReceipt().getType()==Receipt.Type.PDF) {
				addReceipt(tableOp, operation.getReceipt());
			}
			else if (file!=null) {
				// inJustDecodeBounds reads only the image's pixel dimensions, without allocating a
				// bitmap, to size the picture.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				
				// pixels at 200 dpi converted to points, limited to 500 points
				int width  = options.outWidth*72/200;
				int height = options.outHeight*72/200;
				// Tracing a 3000×2000-pixel image: it becomes 1080×720 points, and since width is
				// larger the height becomes (int)(720 × 500/1080) = 333 with width 500.
				if (width>height) {
					if (width>500) {
						height = (int)(height * (500f/width));
						width = 500;
					}
				}
				else {
					if (height>500) {
						width = (int)(width * (500f/height));
						height = 500;
					}
				}
				picture = Image.getInstance(file.getAbsolutePath());
				picture.scaleToFit(width,height);
				picture.setBorder(Rectangle.TOP | Rectangle.BOTTOM | Rectangle.LEFT | Rectangle.RIGHT);
				picture.setBorderWidth(2);
				picture.setBorderColor(Color.BLACK);
				cell = new PdfPCell(picture);
				cell.setBorder(0);
				tableOp.addCell(_emptyCell);
				tableOp.addCell(cell);
			}
			}
			catch (Exception e) {
				System.err.println(e.getMessage());
				Log.add("Cannot add receipt of operation " + operation.getTitle() + ": " + e.getMessage());
			}
			catch (Error e) {
				Log.add("Cannot add receipt of operation " + operation.getTitle() + ": " + e.getMessage());
			}
		}
		
	   	table.addCell(tableOp);
	   	// The white spacer cell is added a second time, closing the block below the operation as
	   	// well as above it.
	   	table.addCell(textCellDate);
	   	document.add(table);
	}
	
	/**
	 * Writes one report per named friend; each report starts on a new page once anything has been
	 * written.
	 */
	public void addFriendReports(Document document, Account account) throws DocumentException, MalformedURLException, IOException {
		for (Friend friend : account.getFriends().getList()) {
			if (friend.getName().length()>0) {
				addFriendReport(document, friend);
				_empty = false;
			}
		}
	}
	
	/**
	 * Starts a new page unless nothing has been written yet. It then builds a four-column summary:
	 * picture, text, a line chart and a pie chart, with every column except the second spanning
	 * four rows. The participation count takes column 2 of row 1, and paid, participation and
	 * balance fill column 2 of rows 2 to 4. The friend's dated operations are then appended to the
	 * same table.
	 */
	public void addFriendReport(Document document, Friend friend) throws DocumentException, MalformedURLException, IOException {
		if (!_empty) document.newPage();
		PdfPTable table = new PdfPTable(1);
		table.setTotalWidth(TABLE_WIDTH);
		table.setLockedWidth(true);
		table.getDefaultCell().setBorder(0);
		addTitle(table, String.format(_activity.getString(R.string.pdfReportOfFriend), friend.getName()));
		
		PdfPCell cellPaid, cell;
		
		Image picture = getFriendImage(friend);
		picture.scaleToFit(55, 55);
		cell = new PdfPCell(picture);
		cell.setBorder(0);
		cell.setRowspan(4);
		
		PdfPCell cellText;
		if (friend.getAllotments().size()>1) {
			cellText = new PdfPCell(new Phrase(String.format(_activity.getString(R.string.pdfParticipatedToNOperations), friend.getAllotments().size()), _fontNormal));
		}
		else {
			cellText = new PdfPCell(new Phrase(String.format(_activity.getString(R.string.pdfParticipatedToNOperation), friend.getAllotments().size()), _fontNormal));
		}
		cellText.setBorder(0);
		
		cellPaid = new PdfPCell(new Phrase(String.format(_activity.getString(R.string.pdfPaidN), friend.getAccount().getDefaultCurrency().formatPrice(friend.getStatExpense())), _fontNormal));
		cellPaid.setBorder(0);

		PdfPCell cellParticipation = new PdfPCell(new Phrase(String.format(_activity.getString(R.string.pdfParticipationOfN), friend.getAccount().getDefaultCurrency().formatPrice(friend.getStatParticipation())), _fontNormal));
		cellParticipation.setBorder(0);
		
		// Amounts within half a cent of zero count as settled.
		double balance =  (friend.getExpense()-friend.getParticipation());
		Phrase phrase;
		if (balance>0.005) {
			phrase = new Phrase(String.format(_activity.getString(R.string.pdfMustReceiveN), friend.getAccount().getDefaultCurrency().formatPrice(balance)), _fontPositive);
		}
		else if (balance>-0.005) {
			phrase = new Phrase(String.format(_activity.getString(R.string.pdfDoestOweAnythingN), friend.getAccount().getDefaultCurrency().formatPrice(balance)), _fontPositive);
		}
		else {
			phrase = new Phrase(String.format(_activity.getString(R.string.pdfOwesN), friend.getAccount().getDefaultCurrency().formatPrice(-balance)), _fontNegative);
		}
		PdfPCell cellBalance = new PdfPCell(phrase);
		cellBalance.setBorder(0);
		
		// -- CHART PIE --
		ViewChartPie pieChart = new ViewChartPie(_activity);
		FriendUi friendUi = new FriendUi(_activity, friend);
		friendUi.calculateCategoryParticipationValues(pieChart);
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		PdfPCell cellPie = null;
		// The pie is drawn at 600×220 pixels and fitted into 150×55 points. Without a bitmap, an
		// empty four-row cell takes its place so the column count stays right.
		Bitmap bitmap = pieChart.drawBitmap(600, 220, true);
		if (bitmap!=null) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
			picture = Image.getInstance(stream.toByteArray());
			picture.scaleToFit(150, 55);
			cellPie = new PdfPCell(picture);
			cellPie.setBorder(0);
			cellPie.setRowspan(4);
		}
		
		//  -- CHART LINE --
		ViewChartLine lineChart = new ViewChartLine(_activity);
		List<ViewChartLine.Value> values = new ArrayList<ViewChartLine.Value>();
		float total = 0;
		String currentDay = "";

		Iterator<Allotment> iterator = friend.getAllotments().iterator();
		while (iterator.hasNext()) {
			Allotment allotment = iterator.next();
			boolean last = !iterator.hasNext();
			Operation operation = allotment.getOperation();
			ViewChartLine.Value value = lineChart.getNewValue();
			// A separator is placed before the first point of each new date, except the last point.
			if (!operation.getDateString().equals(currentDay)) {
				currentDay = operation.getDateString();
				if (!last) {
					value._separatorBefore = true;
				}
			}
			// The line chart plots a running total of paid minus share in the default currency.
			// Allotments of +30, -10 and -5 give the points 30, 20 and 15.
			total += (allotment.getExpenseInDefaultCurrency() - allotment.getParticipationInDefaultCurrency());
			value._value  = total;
			value._object = operation;
			values.add(value);
		}
		lineChart.setValues(values, (AppAbcba)_activity.getApplication());
		
		ByteArrayOutputStream streamLine = new ByteArrayOutputStream();
		bitmap = lineChart.drawBitmap(300, 110, true);
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, streamLine);
		picture = Image.getInstance(streamLine.toByteArray());
		picture.scaleToFit(150, 55);
		PdfPCell cellLine = new PdfPCell(picture);
		cellLine.setBorder(0);
		cellLine.setRowspan(4);
		
		PdfPTable summaryTable = new PdfPTable(new float[] { 0.12f, 0.28f, 0.3f, 0.3f });
		summaryTable.setTotalWidth(TABLE_WIDTH);
		summaryTable.setLockedWidth(true);
		summaryTable.setSpacingBefore(10);
		
		summaryTable.addCell(cell);
		summaryTable.addCell(cellText);
		summaryTable.addCell(cellLine);
		if (cellPie!=null) {
			summaryTable.addCell(cellPie);
		}
		else {
			PdfPCell cellNoPie = new PdfPCell();
			cellNoPie.setBorder(0);
			cellNoPie.setRowspan(4);
			summaryTable.addCell(cellNoPie);
		}
		summaryTable.addCell(cellPaid);
		summaryTable.addCell(cellParticipation);
		summaryTable.addCell(cellBalance); // balance
		summaryTable.setKeepTogether(true);
		
		table.addCell(summaryTable);
		
		addFriendExpenses(table, friend);
		
		document.add(table);
	}
	
	/**
	 * Appends one two-column table per operation the friend took part in, walking the friend's
	 * allotments grouped by date. Each line shows the friend's signed net amount and what they
	 * paid or received. Unlike the account list, the date band row goes into the first operation
	 * table of each date.
	 */
	public void addFriendExpenses(PdfPTable table, Friend friend) throws DocumentException, MalformedURLException, IOException {
		Account account = friend.getAccount();
		
		float[] colsWidth = new float[] { 0.04f, 0.96f };
		Phrase phrase = null;
		
		double dateTotalInDefaultCurrency = 0;
		boolean dateConfirmationRequired = false;
		String date = "";
		for (DateOperations dateOperations : friend.getFriendAllotments().getListByDate()) {
			for (Operation operation : dateOperations._operations) {
				Allotment allotment = operation.getAllotments().get(friend);
				
				PdfPTable tableOp = new PdfPTable(colsWidth);
				tableOp.setTotalWidth(TABLE_WIDTH);
				tableOp.setLockedWidth(true);
				
				if (!date.equals(operation.getDateString())) {
					date = operation.getDateString();
					if (dateTotalInDefaultCurrency>0) {
						addDateTotal(phrase, account, dateTotalInDefaultCurrency, dateConfirmationRequired);
						dateTotalInDefaultCurrency = 0;
						dateConfirmationRequired = false;
					}
					phrase = new Phrase(date, _fontNormal);
					PdfPCell textCell = new PdfPCell(phrase);
					textCell.setColspan(2);
					textCell.setBorderWidth(0);
					textCell.setBackgroundColor(_colorDate);
					tableOp.addCell(textCell);
				}
				
				
				PdfPCell cell;
				Image picture = getResImage(operation.getIconRes(_activity, "pdf"));
				if (picture!=null) {
					picture.scaleToFit(20, 20); 
					cell = new PdfPCell(picture);
				}
				else {
					cell = new PdfPCell();
					Log.add("ERROR: cannot add icon of operation " + operation.getTitle());
				}
				cell.setBorder(0);
				cell.setLeading(22, 1);
				cell.setRowspan(2);
				tableOp.addCell(cell);					
				
				String title = operation.getExpenseStringInOperationCurrencyWithoutConfirm();
				if (!operation.getCurrency().isDefault()) {
					 title += "/" + operation.getExpenseStringInDefaultCurrencyWithoutConfirm(); 
				}
				Phrase phraseOp = new Phrase(title, _fontBold);
				if (operation.isToBeConfirmed()) {
					phraseOp.add(new Chunk(" " + _activity.getString(R.string.pdfToBeConfirmed), _fontFooter));
					dateConfirmationRequired = true;
				}
				String header = "";
				if ((operation.getType()==Operation.Type.TYP_EXPENSE || operation.getType()==Operation.Type.TYP_INCOME) && operation.getCategory()!=null) {
					header += " : " + operation.getCategory().getName();
					// The date total sums each operation's full amount in the default currency,
					// not the friend's share, and only for expenses and incomes.
					dateTotalInDefaultCurrency += operation.getExpenseInDefaultCurrency();
				}
				header += " : " + operation.getTitle();
				if (_pdfConfig.isIncludeOperationTimes()) {
					Calendar calendar = operation.getCalendar();
					String timeStr = String.format(_activity.getString(R.string.formatHour), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
					if (!operation.getTitle().contains(timeStr)) header += ", " + operation.getTimeString();
				}
				if (_pdfConfig.isIncludeOperationLocations() && !operation.getLocation().isEmpty()) {
					header += ", " + operation.getLocation(); 
				}
				if (operation.getPaymentType()!=Operation.PaymentType.PTYP_UNKNOWN && operation.getType()!=Operation.Type.TYP_WITHDRAWAL && operation.getType()!=Operation.Type.TYP_CHANGE) {
					header += ", " + _activity.getString(operation.getPaymentTextRes());
				}
				
				phraseOp.add(new Chunk(header, _fontBold));
				
				PdfPCell textCellOp = new PdfPCell(phraseOp);
				textCellOp.setBorderWidth(0);
				tableOp.addCell(textCellOp);

				Phrase phraseTotal = new Phrase();
				// Withdrawals and changes show no signed amount. For other types a zero or
				// positive net prints as "+x" in green and a negative one as "-x" in red.
				if (operation.getType()!=Operation.Type.TYP_WITHDRAWAL && operation.getType()!=Operation.Type.TYP_CHANGE) {
					double balance = allotment.getExpenseInDefaultCurrency() - allotment.getParticipationInDefaultCurrency();
					if (balance>=0) {
						phraseTotal.add(new Chunk("+" + account.getDefaultCurrency().formatPrice(balance), _fontSecondaryPositive));
					}
					else {
						phraseTotal.add(new Chunk("-" + account.getDefaultCurrency().formatPrice(-balance), _fontSecondaryNegative));
					}
					phraseTotal.add(new Chunk(": ", _fontSecondary));
				}
				
				Chunk chunkPayers = new Chunk(friend.getShortName(), _fontSecondary);
				if (allotment.hasExpense()) {
					// The verb resource defaults to "paid" and is replaced by the type-specific
					// form when the friend paid.
					int paidNResId = R.string.pdfpaidN;
					switch (operation.getType()) {
					case TYP_DEBT   : paidNResId = R.string.pdfowesN; break;
					case TYP_REFUND : paidNResId = R.string.pdfgaveN; break;
					case TYP_INCOME : paidNResId = R.string.pdfreceivedN; break;
					case TYP_EXPENSE : paidNResId = R.string.pdfpaidN; break;
					case TYP_WITHDRAWAL : paidNResId = R.string.pdfwithdrewN; break;
					case TYP_CHANGE : paidNResId = R.string.pdfchangedN; break;
					default : break;
					}
					if (operation.getCurrency().isDefault()) {
						chunkPayers.append(" " + String.format(_activity.getString(paidNResId), allotment.getExpenseStringInOperationCurrency()));
					}
					else {
						chunkPayers.append(" " + String.format(_activity.getString(paidNResId), allotment.getExpenseStringInOperationCurrency() + "/" + allotment.getExpenseStringInDefaultCurrency()));
					}
				}
				
				// Withdrawals never get a participation sentence. "and" joins the two parts when
				// the friend both paid and participated, except for changes.
				if (allotment.hasParticipation() && operation.getType()!=Operation.Type.TYP_WITHDRAWAL) {
					int participatedOfNResId = R.string.pdfparticipatedOfN;
					switch (operation.getType()) {
					case TYP_DEBT : 
					case TYP_INCOME : participatedOfNResId = R.string.pdfmustReceiveN; break;
					case TYP_REFUND : participatedOfNResId = R.string.pdfreceivedN; break;
					case TYP_EXPENSE : participatedOfNResId = R.string.pdfparticipatedOfN; break;
					case TYP_CHANGE : participatedOfNResId = R.string.pdfchangedtoN; break;
					default : break;
					}
					if (allotment.hasExpense() && operation.getType()!=Operation.Type.TYP_CHANGE) {
						chunkPayers.append(" " + _activity.getString(R.string.pdfAnd));
					}
					// The participation amount shows both currencies only for changes in a
					// non-default currency; other types show the operation currency alone.
					if (!operation.getCurrency().isDefault() && operation.getType()==Operation.Type.TYP_CHANGE) {
						chunkPayers.append(" " + String.format(_activity.getString(participatedOfNResId), allotment.getParticipationStringInOperationCurrency() + "/" + allotment.getParticipationStringInDefaultCurrency()));
					}
					else {
						chunkPayers.append(" " + String.format(_activity.getString(participatedOfNResId), allotment.getParticipationStringInOperationCurrency()));
					}
				}
				
				phraseTotal.add(chunkPayers);
				
				PdfPCell textCellPayers = new PdfPCell(phraseTotal);
				textCellPayers.setPaddingTop(-1);
				textCellPayers.setBorderWidth(0);
				tableOp.addCell(textCellPayers);
				
				table.addCell(tableOp);
			}
		}
		// Flushes the total of the last date, which no later date change would otherwise trigger.
		if (dateTotalInDefaultCurrency>0) {
			addDateTotal(phrase, account, dateTotalInDefaultCurrency, dateConfirmationRequired);
		}
	}

	
	
	/**
	 * Lays out every page of each PDF receipt as a cell of a two-column table in the given
	 * document. A receipt that fails to load is logged and skipped.
	 */
	public void addPdfReceipts(Document document, PdfWriter writer) throws DocumentException {
		PdfPTable tableFiles = new PdfPTable(2);
		tableFiles.setTotalWidth(TABLE_WIDTH);
		tableFiles.setLockedWidth(true);

		for (Receipt receipt : _pdfReceipts) {
			if (receipt.getType()==Receipt.Type.PDF) {
				try {
					PdfReader reader = new PdfReader(receipt.getFile().getAbsolutePath());
					int pageCount = reader.getNumberOfPages();
					for(int i=1; i<=pageCount; i++) {
						PdfImportedPage page = writer.getImportedPage(reader, i);
						tableFiles.addCell(Image.getInstance(page));
					}
					reader.close();
				}
				catch (Exception e) {
					Log.add("PdfGenerator: error while adding pdf file of operation " + receipt.getOperation().getTitle());
				}
			}
		}
		document.add(tableFiles);
	}
	
	/**
	 * Concatenates the generated report and then each PDF receipt into targetFile with PdfCopy. A
	 * failing receipt is logged and skipped. When the copy as a whole fails, the target is deleted
	 * and the source renamed to it, so the target path still holds the report without receipts.
	 */
	public void addPdfReceipts(File sourceFile, File targetFile) {
		boolean success = true;
    	Document document = new Document();
    	try {
			PdfCopy pdfCopy = new PdfCopy(document, new FileOutputStream(targetFile.getAbsolutePath()));
			document.open();
			addPdfFileToCopy(sourceFile.getAbsolutePath(), pdfCopy);
			for (Receipt receipt : _pdfReceipts) {
				if (receipt.getType()==Receipt.Type.PDF) {
					try {
						addPdfFileToCopy(receipt.getFile().getAbsolutePath(), pdfCopy);
					}
					catch (Exception e) {
						Log.add("PdfGenerator: error while adding pdf file of operation " + receipt.getOperation().getTitle());
					}
				}
			}
		}
		catch (Exception e) {
			Log.add("PdfGenerator: error while adding pdf generated pdf file");
			success = false;
		}
    	document.close();
    	
    	// on failure keep the generated file without receipts
    	if (!success) {
    		if (targetFile.exists()) targetFile.delete();
    		sourceFile.renameTo(targetFile);
    	}
	}
	
	/**
	 * Copies all pages of one file in order. freeReader releases what PdfCopy holds for that
	 * reader before the reader is closed.
	 */
	public void addPdfFileToCopy(String filePath, PdfCopy pdfCopy) throws IOException, BadPdfFormatException {
		PdfReader pdfReader = new PdfReader(filePath);
		int pageCount = pdfReader.getNumberOfPages();
		for(int i=1; i<=pageCount; i++) {
		     PdfImportedPage page = pdfCopy.getImportedPage(pdfReader, i);
		     pdfCopy.addPage(page);
		}
		pdfCopy.freeReader(pdfReader);
		pdfReader.close();
	}
	
	/**
	 * Shares the generated file through an ACTION_SEND intent when the file exists. The subject
	 * names the report after the subject, and the HTML body is converted to styled text. Email
	 * addresses are added only when recipients were collected, and a toast reports when no app can
	 * handle the intent.
	 */
	public void send() {
		File file = new File(_filePath);
        if (file.exists()) {
        	Uri uri = FileManager.getUriForFile(_activity, file);

        	final Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("application/pdf");
			emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			// Grants the receiving app read access to the content URI built by FileManager.
			emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        if (_account!=null) {
	       		emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(_activity.getString(R.string.emailAbcbaReportOfS), _account.getName() + ".pdf"));
	        }
	        else if (_friend!=null) {
	        	emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(_activity.getString(R.string.emailAbcbaReportOfS), _friend.getName() + ".pdf"));
	        }
	        else if (_category!=null) {
	        	emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(_activity.getString(R.string.emailAbcbaReportOfS), _category.getName() + ".pdf"));
	        }
	        else if (_operation!=null) {
	        	emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(_activity.getString(R.string.emailAbcbaReportOfS), _operation.getTitle() + ".pdf"));
	        }
	        

			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(_html));
			
			if (!_recipients.isEmpty()) {
				String[] emails = new String[_recipients.size()];
				int i=0;
				for (Friend recipient : _recipients) {
					emails[i++] = recipient.getFormattedEmail(); 
				} 
				emailIntent.putExtra(Intent.EXTRA_EMAIL, emails);
			}
			try {
				_activity.startActivity(emailIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(_activity, _activity.getString(R.string.toastNoApplicationToSendPdf), Toast.LENGTH_SHORT).show();
			}
        }
	}
	
	/**
	 * Opens the generated file in a PDF viewer when it exists, and shows a toast when no app can
	 * view it.
	 */
	public void preview() {
		File file = new File(_filePath);
		if (file.exists()) {
			Uri uri = FileManager.getUriForFile(_activity, file);
	
			final Intent previewIntent = new Intent(Intent.ACTION_VIEW);
			previewIntent.setDataAndType(uri, "application/pdf");
			previewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// addFlags comes after setFlags because setFlags replaces all flags; in the other
			// order the read grant would be lost.
			previewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				_activity.startActivity(previewIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(_activity, _activity.getString(R.string.toastNoApplicationToViewPdf), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Shows a progress dialog, then generates on a new thread. forceLocale and restoreLocale
	 * bracket both generate and generateEmail, so the PDF and the email text use the account's
	 * locale. The result dialog is then shown on the UI thread.
	 */
	public void generateAndSend(final PdfConfigurator configurator) {
		// progress dialog
		final DlgProcessing dlgProcessing = new DlgProcessing(_activity);
		dlgProcessing.setText(R.string.dialogGeneratingReport);
		dlgProcessing.show();
		
		// Captured because inside the anonymous Runnable, this would refer to the Runnable rather
		// than the generator.
		final PdfGenerator thisGenerator = this;
		new Thread(new Runnable() { 
			@Override
			public void run() {
				forceLocale();
				generate(configurator);
				generateEmail();
				restoreLocale();
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DlgPdfGenerated dialog = new DlgPdfGenerated(_activity);
						dialog.setOnPdfEventListener(thisGenerator);
						dialog.show();
						// The progress dialog is dismissed only if still showing, and any
						// exception from dismiss is ignored.
						if (dlgProcessing.isShowing()) {
							try {
								dlgProcessing.dismiss();
							} catch (Exception e) {}
						}
					}
				});
			}
		}).start();
	}

	// ==== DlgPdfGenerated.OnPdfEventListener =========
	@Override
	public void onPreview(DlgPdfGenerated dialog) {
		preview();
	}

	@Override
	public void onShare(DlgPdfGenerated dialog) {
		// Sharing also closes the result dialog; preview leaves it open so the user can still
		// share afterwards.
		send();
		dialog.dismiss();
	}

	// ==== ViewChartPie.LabelWritter ======================
	@Override
	public String getOtherLabel(float value) {
		// The value is ignored; every "other" slice gets the same localized label.
		return _activity.getString(R.string.textOther);
	}

}
