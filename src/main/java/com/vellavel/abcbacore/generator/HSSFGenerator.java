/*
 * Builds a spreadsheet (.xls) report of one account's operations with Apache POI, saves it to a
 * temporary file, and hands that file to Android apps for viewing or sharing. generateAndSend
 * drives the flow: on a background thread it forces the account's locale, builds the workbook,
 * builds the HTML mail body and restores the locale, then on the UI thread it opens a dialog whose
 * onPreview and onShare callbacks lead to preview and send. The sheet has one row per shown
 * operation and, for each friend, an expense column and a participation column, with formulas for
 * row totals, column totals and per-friend balances. The fields _file and _html are set by
 * generate and generateEmail and are then read by send.
 */
package com.vellavel.abcbacore.generator;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.widget.Toast;

import com.vellavel.abcbacore.DlgProcessing;
import com.vellavel.abcbacore.DlgXlsGenerated;
import com.vellavel.abcbacore.R;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Allotment;
import com.vellavel.abcbacore.business.Allotments;
import com.vellavel.abcbacore.business.Currency;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.helper.FileManager;
import com.vellavel.abcbacore.helper.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Acts as the listener of the dialog shown after generation, so the same instance both builds the
 * report and reacts to the user's choice.
 */
public class HSSFGenerator implements DlgXlsGenerated.OnXlsEventListener {

	/**
	 * _file is assigned only by generate, and send and preview call exists() on it, so generate
	 * must run before either of them; _html stays empty until generateEmail runs and becomes the
	 * body of the shared message.
	 */
	private Activity 	_activity;
	private File 		_file;
	private Account 	_account 	= null;
	private List<Friend> _recipients = new ArrayList<>();
	private String 		_html		= "";
	
	public HSSFGenerator(Activity activity, Account account) {
		_activity = activity;
		_account = account;
		init();
	}
	
	private void init() {
	}
	
	/**
	 * Friends with an empty formatted e-mail are skipped, so every stored recipient yields a
	 * usable address in send.
	 */
	public void addRecipient(Friend friend) {
		if (friend.getFormattedEmail().length() > 0)
			_recipients.add(friend);
	}
	
	/**
	 * Switches the app's resources to the account's locale, so the resource strings read while
	 * generating (sheet name, headers, mail subject) come out in that language; it does nothing
	 * when there is no account.
	 */
	public void forceLocale() {
		if (_account != null) {
			_account.forceResourceLocale(_activity);
		}
	}

	public void restoreLocale() {
		if (_account != null) {
			_account.restoreLocale(_activity);
		}
	}

	/**
	 * Fills _html with the "who owes whom" summary from HtmlGenerator; without an account _html
	 * keeps its previous value.
	 */
	public void generateEmail() {
		if (_account != null) {
			HtmlGenerator	html = new HtmlGenerator(_activity, _account);
			html.generateWhoOwesToWhom(false);
			_html = html.getHtml();
		}
	}
	

	public void generate() {
		// Each generation creates a new file in the temporary directory, named after the account,
		// with the "xls" extension.
		_file = FileManager.getSecureFile(FileManager.Directory.DIR_TMP, _account.getName(), "xls", true, true);
		// Failures are logged and not rethrown, so a caller cannot tell from the return whether
		// the file was written; send and preview only check that the file exists.
		try {
			// Build up the workbook
			Workbook wb = new HSSFWorkbook();
			// Set up as sheet
			Sheet sheet = wb.createSheet(_activity.getString(R.string.xlsAccount));
			((HSSFWorkbook) wb).getCustomPalette().setColorAtIndex(IndexedColors.LIGHT_ORANGE.getIndex(), (byte) 255, (byte) 224, (byte) 192);
			// Build content
			buildAccountSheet(sheet);
			// Save the file
			FileOutputStream fileOut = new FileOutputStream(_file);
			// The inner finally closes the stream even when write throws, and the outer catch then
			// logs the error.
			try {
				wb.write(fileOut);
			} finally {
				fileOut.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.add("IO Exception during XLS generation: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Log.add("Exception during XLS generation: " + e.getMessage());
		}
	}

	/**
	 * Lays out the whole sheet in a fixed order: number format, styles, a blank grid, title,
	 * headers, one row per shown operation, then total, balance and footer rows. Column positions
	 * for the expense, participation and comment blocks are computed from the friend count and the
	 * currency count, and the formulas built later refer to these positions by column letter.
	 */
	public void buildAccountSheet(Sheet sheet) {
		Workbook workbook = sheet.getWorkbook();
		CreationHelper createHelper = workbook.getCreationHelper();
		// The evaluator is created before any formula exists and is used only at the end, through
		// evaluateAll, to store computed results in the file.
		FormulaEvaluator evaluator = createHelper.createFormulaEvaluator();
		// One drawing patriarch per sheet holds all the hidden cell comments added for operations
		// in a foreign currency.
		Drawing drawing = sheet.createDrawingPatriarch();
		Font f;

		// ----------------------------------------
		// Compute number format
		// ----------------------------------------
		String format = "";
		// Builds a spreadsheet number format from the default currency's precision, with the
		// currency name quoted so it is shown as literal text.
		Currency defaultCurrency = _account.getDefaultCurrency();
		int precision = defaultCurrency.getPrecision();
		if (precision < 0) precision = 2;
		if (precision > 0) {
			format = "#0.";
			for (int i = 0; i < precision; i++)
				format += "0";
		} else {
			format = "#";
		}
		// With precision 2 and a suffix currency named "EUR", the format is #0.00"EUR". For a
		// prefix currency it becomes "EUR"#0.00, with the name quoted as well. A negative precision
		// falls back to 2, and a precision of 0 gives "#".
		if (defaultCurrency.isSuffix()) format += "\"" + defaultCurrency.getName() + "\"";
		else                            format = "\"" + defaultCurrency.getName() + "\"" + format;


		// ----------------------------------------
		// Create styles
		// ----------------------------------------
		DataFormat dataFormat 	= workbook.createDataFormat();

		// Amount common style
		CellStyle amountStyle = workbook.createCellStyle();
		// Each amount style repeats the white fill and the data format, because a POI cell style
		// is a whole object and is not merged with other styles set on the same cell.
		amountStyle.setDataFormat(dataFormat.getFormat(format));
		amountStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
		amountStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);		

		// Colored amount common style
		CellStyle coloredAmountStyle = workbook.createCellStyle();
		// Two-section format: the first section applies to zero and positive values in green, the
		// second to negative values, shown in red with a leading minus.
		coloredAmountStyle.setDataFormat(dataFormat.getFormat("[green]" + format + ";[red]-" + format));
		coloredAmountStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
		coloredAmountStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);		

		// Both counts size the grid below; operationCount includes operations that the loop later
		// hides, so the grid may have spare blank rows.
		int friendCount = _account.getFriendCount();
		int operationCount = _account.getOperationCount();
		
		// ----------------------------------------
		// Apply default white background with borders everywhere
		// ----------------------------------------
		CellStyle whiteStyle = workbook.createCellStyle();
		whiteStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
		whiteStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);		

		// Number of columns:
		//   2 border columns
		// + date column
		// + type column
		// + title column
		// + category column
		// + total amount column
		// + friend count * (expense + participation) columns
		// + comment column
		int columns = 2 + 1 + 1 + 1 + 1 + 1 + (friendCount * 2) + 1;
		
		// Number of rows: header rows, operation rows, then total, balance and footer rows
		int rows = 10 + operationCount;

		// Every cell of the grid is created with an empty value and a white fill up front, so
		// every later getRow and getCell call inside the grid returns an existing object and never
		// null.
		for (int i = 0; i < rows; i++) {
			Row row = sheet.createRow(i);
			for (int j = 0; j < columns; j++) {
				Cell cell = row.createCell(j);
				cell.setCellValue("");
				cell.setCellStyle(whiteStyle);
			}			
		}
		
		
		// ----------------------------------------
		// Set title
		// ----------------------------------------
		f = workbook.createFont();
		f.setFontName("arial");
		f.setItalic(true);
		f.setFontHeightInPoints((short) 24); 
		f.setColor(IndexedColors.ORANGE.getIndex());

		CellStyle titleStyle = workbook.createCellStyle();
		titleStyle.setFont(f);

		// Title goes in row 1, column 1, merged across columns 1 to 10, with a taller row to fit
		// the 24-point font.
		Row r = sheet.getRow(1);
		Cell cell = r.getCell(1);
		cell.setCellStyle(titleStyle);
		cell.setCellValue(_account.getName());
		sheet.addMergedRegion(new CellRangeAddress(1, 1, 1, 10));
		r.setHeightInPoints(31);


		// ----------------------------------------
		// Create header styles
		// ----------------------------------------
		
		// Top header style
		CellStyle headerTopStyle = workbook.createCellStyle();
		// All header styles use LIGHT_ORANGE, whose palette entry generate replaced with a custom
		// colour before this method runs.
		headerTopStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
		headerTopStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);		
		headerTopStyle.setBorderTop(CellStyle.BORDER_MEDIUM);
		headerTopStyle.setAlignment(CellStyle.ALIGN_CENTER);
		
		// Bottom header style
		CellStyle headerBottomStyle = workbook.createCellStyle();
		headerBottomStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
		headerBottomStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);		
		headerBottomStyle.setBorderBottom(CellStyle.BORDER_MEDIUM);
		headerBottomStyle.setAlignment(CellStyle.ALIGN_CENTER);

		// Left and right header style
		CellStyle headerLeftRightStyle = workbook.createCellStyle();
		headerLeftRightStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
		headerLeftRightStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);		
		headerBottomStyle.setBorderBottom(CellStyle.BORDER_MEDIUM);
		headerLeftRightStyle.setBorderLeft(CellStyle.BORDER_MEDIUM);
		headerLeftRightStyle.setBorderRight(CellStyle.BORDER_THIN);
		headerLeftRightStyle.setAlignment(CellStyle.ALIGN_CENTER);

		// Top left header style
		CellStyle headerTopLeftStyle = workbook.createCellStyle();
		headerTopLeftStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
		headerTopLeftStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		headerTopLeftStyle.setBorderTop(CellStyle.BORDER_MEDIUM);
		headerTopLeftStyle.setBorderLeft(CellStyle.BORDER_MEDIUM);
		headerTopLeftStyle.setAlignment(CellStyle.ALIGN_CENTER);

		// Top right header style
		CellStyle headerTopRightStyle = workbook.createCellStyle();
		headerTopRightStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
		headerTopRightStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);		
		headerTopRightStyle.setBorderTop(CellStyle.BORDER_MEDIUM);
		headerTopRightStyle.setBorderRight(CellStyle.BORDER_MEDIUM);
		headerTopRightStyle.setAlignment(CellStyle.ALIGN_CENTER);

		// Top and bottom header style
		CellStyle headerTopBottomStyle = workbook.createCellStyle();
		headerTopBottomStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
		headerTopBottomStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);		
		headerTopBottomStyle.setBorderTop(CellStyle.BORDER_MEDIUM);
		headerTopBottomStyle.setBorderBottom(CellStyle.BORDER_MEDIUM);
		headerTopBottomStyle.setAlignment(CellStyle.ALIGN_CENTER);

		// Top, left and bottom header style
		CellStyle headerTopLeftBottomStyle = workbook.createCellStyle();
		headerTopLeftBottomStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
		headerTopLeftBottomStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);		
		headerTopLeftBottomStyle.setBorderTop(CellStyle.BORDER_MEDIUM);
		headerTopLeftBottomStyle.setBorderLeft(CellStyle.BORDER_MEDIUM);
		headerTopLeftBottomStyle.setBorderBottom(CellStyle.BORDER_MEDIUM);
		headerTopLeftBottomStyle.setAlignment(CellStyle.ALIGN_CENTER);

		// Top, right and bottom header style
		CellStyle headerTopRightBottomStyle = workbook.createCellStyle();
		headerTopRightBottomStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
		headerTopRightBottomStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);		
		headerTopRightBottomStyle.setBorderTop(CellStyle.BORDER_MEDIUM);
		headerTopRightBottomStyle.setBorderRight(CellStyle.BORDER_MEDIUM);
		headerTopRightBottomStyle.setBorderBottom(CellStyle.BORDER_MEDIUM);
		headerTopRightBottomStyle.setAlignment(CellStyle.ALIGN_CENTER);

		// Top, left and right header style
		CellStyle headerTopLeftRightStyle = workbook.createCellStyle();
		headerTopLeftRightStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
		headerTopLeftRightStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);		
		headerTopLeftRightStyle.setBorderTop(CellStyle.BORDER_MEDIUM);
		headerTopLeftRightStyle.setBorderRight(CellStyle.BORDER_MEDIUM);
		headerTopLeftRightStyle.setBorderLeft(CellStyle.BORDER_MEDIUM);

		// Bottom and right header style
		CellStyle headerBottomRightStyle = workbook.createCellStyle();
		headerBottomRightStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
		headerBottomRightStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);		
		headerBottomRightStyle.setBorderBottom(CellStyle.BORDER_MEDIUM);
		headerBottomRightStyle.setBorderRight(CellStyle.BORDER_MEDIUM);
		headerBottomRightStyle.setAlignment(CellStyle.ALIGN_CENTER);

		// Amount style for left side
		CellStyle amountLeftStyle = workbook.createCellStyle();
		// The left, right, bottom and total amount styles differ only in their borders: a thin
		// bottom inside the operation block, a medium bottom on the last row and on totals, and a
		// medium right edge on the last friend column.
		amountLeftStyle.setDataFormat(dataFormat.getFormat(format));
		amountLeftStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
		amountLeftStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);		
		amountLeftStyle.setBorderBottom(CellStyle.BORDER_THIN);
		amountLeftStyle.setBorderRight(CellStyle.BORDER_THIN);

		// Amount style for right side
		CellStyle amountRightStyle = workbook.createCellStyle();
		amountRightStyle.setDataFormat(dataFormat.getFormat(format));
		amountRightStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
		amountRightStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);		
		amountRightStyle.setBorderBottom(CellStyle.BORDER_THIN);
		amountRightStyle.setBorderRight(CellStyle.BORDER_MEDIUM);
		
		// Amount style for bottom side
		CellStyle amountBottomStyle = workbook.createCellStyle();
		amountBottomStyle.setDataFormat(dataFormat.getFormat(format));
		amountBottomStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
		amountBottomStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);		
		amountBottomStyle.setBorderBottom(CellStyle.BORDER_MEDIUM);
		amountBottomStyle.setBorderRight(CellStyle.BORDER_THIN);
		
		// Amount total style
		CellStyle amountTotalStyle = workbook.createCellStyle();
		amountTotalStyle.setDataFormat(dataFormat.getFormat(format));
		amountTotalStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
		amountTotalStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);		
		amountTotalStyle.setBorderBottom(CellStyle.BORDER_MEDIUM);
		amountTotalStyle.setBorderRight(CellStyle.BORDER_MEDIUM);

		// Amount style for left side
		CellStyle coloredAmountLeftStyle = workbook.createCellStyle();
		// Used for the balance row: a medium bottom edge and the green/red sign format, with the
		// right variant closing the last friend column.
		coloredAmountLeftStyle.setDataFormat(dataFormat.getFormat("[green]" + format + ";[red]-" + format));
		coloredAmountLeftStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
		coloredAmountLeftStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);		
		coloredAmountLeftStyle.setBorderBottom(CellStyle.BORDER_MEDIUM);
		coloredAmountLeftStyle.setBorderRight(CellStyle.BORDER_THIN);

		
		// Amount style for right side
		CellStyle coloredAmountRightStyle = workbook.createCellStyle();
		coloredAmountRightStyle.setDataFormat(dataFormat.getFormat("[green]" + format + ";[red]-" + format));
		coloredAmountRightStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
		coloredAmountRightStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);		
		coloredAmountRightStyle.setBorderBottom(CellStyle.BORDER_MEDIUM);
		coloredAmountRightStyle.setBorderRight(CellStyle.BORDER_MEDIUM);


		
		// ----------------------------------------
		// Apply styles
		// ----------------------------------------
		// Headers
		int row = 3;
		int col = 1;
		// Header row 3 (row 4 in the spreadsheet) holds date, title, type and category in columns
		// 1 to 4, then one or two amount columns.
		r = sheet.getRow(row);

		// Date
		cell = r.getCell(col); col++;
		cell.setCellValue(_activity.getString(R.string.xlsDate));
		cell.setCellStyle(headerTopLeftBottomStyle);

		// Title
		cell = r.getCell(col); col++;
		cell.setCellValue(_activity.getString(R.string.xlsTitle));
		cell.setCellStyle(headerTopBottomStyle);

		// Type
		cell = r.getCell(col); col++;
		cell.setCellValue(_activity.getString(R.string.xlsType));
		cell.setCellStyle(headerTopBottomStyle);

		// Category
		cell = r.getCell(col); col++;
		cell.setCellValue(_activity.getString(R.string.xlsCategory));
		cell.setCellStyle(headerTopBottomStyle);

		// Total amount in the operation currency if there is at least one other currency
		if (_account.getCurrencyCount() > 0) {
			// With at least one extra currency, column 5 is an amount column for the operation
			// currency and the default-currency total moves to column 6; with none, the total is
			// column 5.
			cell = r.getCell(col); col++;
			cell.setCellValue(_activity.getString(R.string.xlsAmount));
			cell.setCellStyle(headerTopBottomStyle);
		}
		
		// Total amount
		cell = r.getCell(col);
		// col stays on the default-currency total column so that the expense block can start just
		// after it.
		cell.setCellValue(_activity.getString(R.string.xlsAmount) + " " + _account.getDefaultCurrency().getName());
		cell.setCellStyle(headerTopRightBottomStyle);

		// Keep the expense start position 
		int exp = col + 1;
		// Keep the particpitation start position
		int part = exp + friendCount;
		// Compute the comment position
		int commentCol = part + friendCount;

		// With two currencies and three friends: total at 6, exp = 7 (H), part = 10 (K),
		// commentCol = 13 (N). Row 2 gets the "Expense" and "Participation" labels above the two
		// friend blocks.
		r = sheet.getRow(2);
		cell = r.getCell(exp);
		cell.setCellValue(_activity.getString(R.string.xlsExpense));
		cell.setCellStyle(headerTopLeftRightStyle);
		
		cell = r.getCell(part);
		cell.setCellValue(_activity.getString(R.string.xlsParticipation));
		cell.setCellStyle(headerTopLeftRightStyle);

		for (int i = 1; i < friendCount; i++) {
			cell = r.getCell(exp + i);
			cell.setCellStyle(headerTopStyle);
			cell = r.getCell(part + i);
			if (i < friendCount - 1)
				cell.setCellStyle(headerTopStyle);
			else
				cell.setCellStyle(headerTopRightStyle);
		}
		// Each label is merged across its own block: columns exp to part - 1 and part to
		// commentCol - 1.
		sheet.addMergedRegion(new CellRangeAddress(2, 2, exp, part - 1));
		sheet.addMergedRegion(new CellRangeAddress(2, 2, part, commentCol - 1));

		
		// Friend list
		r = sheet.getRow(row);
		Friend	friend;
		Iterator<Friend> iter;
		// Walks the friends in list order, the same order used by every later friend loop, so
		// column exp + i and exp + friendCount + i always belong to the same friend.
		iter = _account.getFriends().getList().iterator();
		col = exp;
		while (iter.hasNext()) {
			friend = iter.next();
			if (friend.getName().length() > 0) {
				CellStyle friendStyle;
				if (iter.hasNext())
					friendStyle = headerBottomStyle;
				else
					friendStyle = headerBottomRightStyle;
				// Each friend's name is written in both blocks, offset by friendCount. Friends
				// with an empty name get no header, but their column is still kept, as in the
				// operation loops below, which advance one column per friend.
				cell = r.getCell(col + friendCount);
				cell.setCellValue(friend.getShortName());
				cell.setCellStyle(friendStyle);

				cell = r.getCell(col);
				cell.setCellValue(friend.getShortName());
				cell.setCellStyle(friendStyle);
			}
			col++;
		}

		// The comment header sits right after the participation block.
		cell = r.getCell(commentCol);
		cell.setCellValue(_activity.getString(R.string.xlsComment));
		cell.setCellStyle(headerTopRightBottomStyle);

		
		// ----------------------------------------
		// Create row styles
		// ----------------------------------------

		// Row style
		CellStyle rowStyle = workbook.createCellStyle();
		// Row styles have no fill and carry only borders: medium on the left of the date column,
		// medium on the right of the closing columns, and a medium bottom on the last operation.
		rowStyle.setBorderBottom(CellStyle.BORDER_THIN);
		rowStyle.setBorderLeft(CellStyle.BORDER_THIN);
		rowStyle.setBorderRight(CellStyle.BORDER_THIN);


		// Left row style
		CellStyle rowLeftStyle = workbook.createCellStyle();
		rowLeftStyle.setBorderBottom(CellStyle.BORDER_THIN);
		rowLeftStyle.setBorderLeft(CellStyle.BORDER_MEDIUM);
		rowLeftStyle.setBorderRight(CellStyle.BORDER_THIN);


		// Right row style
		CellStyle rowRightStyle = workbook.createCellStyle();
		rowRightStyle.setBorderBottom(CellStyle.BORDER_THIN);
		rowRightStyle.setBorderLeft(CellStyle.BORDER_THIN);
		rowRightStyle.setBorderRight(CellStyle.BORDER_MEDIUM);


		// Left and right row style
		CellStyle rowLeftRightStyle = workbook.createCellStyle();
		rowLeftRightStyle.setBorderBottom(CellStyle.BORDER_THIN);
		rowLeftRightStyle.setBorderLeft(CellStyle.BORDER_MEDIUM);
		rowLeftRightStyle.setBorderRight(CellStyle.BORDER_MEDIUM);


		// Last row style
		CellStyle lastRowStyle = workbook.createCellStyle();
		lastRowStyle.setBorderBottom(CellStyle.BORDER_MEDIUM);
		lastRowStyle.setBorderLeft(CellStyle.BORDER_THIN);
		lastRowStyle.setBorderRight(CellStyle.BORDER_THIN);


		// Left last row style
		CellStyle lastRowLeftStyle = workbook.createCellStyle();
		lastRowLeftStyle.setBorderBottom(CellStyle.BORDER_MEDIUM);
		lastRowLeftStyle.setBorderLeft(CellStyle.BORDER_MEDIUM);
		lastRowLeftStyle.setBorderRight(CellStyle.BORDER_THIN);


		// Right last row style
		CellStyle lastRowRightStyle = workbook.createCellStyle();
		lastRowRightStyle.setBorderBottom(CellStyle.BORDER_MEDIUM);
		lastRowRightStyle.setBorderLeft(CellStyle.BORDER_THIN);
		lastRowRightStyle.setBorderRight(CellStyle.BORDER_MEDIUM);


		// Left and right last row style
		CellStyle lastRowLeftRightStyle = workbook.createCellStyle();
		lastRowLeftRightStyle.setBorderBottom(CellStyle.BORDER_MEDIUM);
		lastRowLeftRightStyle.setBorderLeft(CellStyle.BORDER_MEDIUM);
		lastRowLeftRightStyle.setBorderRight(CellStyle.BORDER_MEDIUM);


		// Date style
		CellStyle dateStyle = workbook.createCellStyle();
		CreationHelper dateCreation = workbook.getCreationHelper();
		// The date format string is passed to POI as is; lastDateStyle uses the same format with a
		// medium bottom edge.
		dateStyle.setDataFormat(dataFormat.getFormat("dd MMM yyyy"));
	    dateStyle.setBorderBottom(CellStyle.BORDER_THIN);
	    dateStyle.setBorderLeft(CellStyle.BORDER_MEDIUM);
	    dateStyle.setBorderRight(CellStyle.BORDER_THIN);
		
		// Last date style
		CellStyle lastDateStyle = workbook.createCellStyle();
		lastDateStyle.setDataFormat(dateCreation.createDataFormat().getFormat("dd MMM yyyy"));
		lastDateStyle.setBorderBottom(CellStyle.BORDER_MEDIUM);
		lastDateStyle.setBorderLeft(CellStyle.BORDER_MEDIUM);
	    lastDateStyle.setBorderRight(CellStyle.BORDER_THIN);
		
		// For each operation, create a row an put all expense/participation
		Operation 		operation;
		Allotments		allotments;
		Allotment		allot;
		Iterator<Operation> oiter;
		// Operations are written in the order returned by the account's list.
		oiter =_account.getOperations().getList().iterator();

		
		// Compute operation data
		Cell sc;
		Cell ec;
		String s;

		// Operation rows start at sheet row 4 (row 5 in formulas), right under the friend-name
		// headers.
		row = 4;
		
		// Longest title and comment seen, used later to size those columns.
		int maxTitle = 0;
		int maxComment = 0;
		
		Row operationRow;
		CellStyle xlsCellStyle, xlsCellRightStyle, xlsTotalCellStyle, xlsCellDateStyle;
		boolean currencyOperation;
		// opRow counts only the rows actually written, so the total formulas span exactly rows 5
		// to opRow + 4.
		int opRow = 0;
		while (oiter.hasNext()) {
			xlsCellDateStyle = dateStyle;
			operation = oiter.next();

			// Don't display withdrawal and change operation since they are internal accounting operation
			if (operation.getTitle().length() > 0 &&
				operation.getType() != Operation.Type.TYP_WITHDRAWAL && 
				operation.getType() != Operation.Type.TYP_CHANGE) {

				// An operation is shown only when its title is non-empty and it is neither a
				// withdrawal nor a change; hidden operations take no row because row is advanced
				// only inside this block.
				opRow++;
				operationRow = sheet.getRow(row);
				// A foreign-currency operation gets hidden cell comments showing the amounts in
				// its own currency, while the cells hold default-currency values.
				currencyOperation = !operation.getCurrency().isDefault();

				// The bottom-edge variants are chosen when the operation is the last one in the
				// account's list; amountStyle is reassigned here and no longer refers to the style
				// created at the top.
				if (oiter.hasNext()) {
					xlsCellStyle = rowStyle;
					xlsCellRightStyle = rowRightStyle;
					xlsTotalCellStyle = amountRightStyle;
					amountStyle = amountLeftStyle;
				} else {
					xlsCellStyle = lastRowStyle;
					xlsCellRightStyle = lastRowRightStyle;
					xlsTotalCellStyle = amountTotalStyle;
					amountStyle = amountBottomStyle;
					xlsCellDateStyle = lastDateStyle;
				}

				// Date
				cell = operationRow.getCell(1);
				// The date style turns the value into a formatted date in the spreadsheet.
				cell.setCellValue(operation.getDate());
				cell.setCellStyle(xlsCellDateStyle);

				// Title
				cell = operationRow.getCell(2);
				cell.setCellValue(operation.getTitle());
				cell.setCellStyle(xlsCellStyle);
				if (operation.getTitle().length() > maxTitle)
					maxTitle = operation.getTitle().length();

				// Type
				col = 3;
				// Expense and income rows show the category name; debt and refund rows keep the
				// category cell styled but blank; any other type writes neither cell.
				switch (operation.getType()) {			
				case TYP_EXPENSE:
					cell = operationRow.getCell(col);  col++;
					cell.setCellValue(_activity.getString(R.string.xlsTypeExpense));
					cell.setCellStyle(xlsCellStyle);

					// Category
					cell = operationRow.getCell(col);
					cell.setCellValue(operation.getCategory().getName());
					cell.setCellStyle(xlsCellStyle);
					break;

				case TYP_DEBT:
					cell = operationRow.getCell(col);  col++;
					cell.setCellValue(_activity.getString(R.string.xlsTypeDebt));
					cell.setCellStyle(xlsCellStyle);

					// Category
					cell = operationRow.getCell(col);
					cell.setCellStyle(xlsCellStyle);
					break;

				case TYP_INCOME:
					cell = operationRow.getCell(col); col++;
					cell.setCellValue(_activity.getString(R.string.xlsTypeIncome));
					cell.setCellStyle(xlsCellStyle);

					// Category
					cell = operationRow.getCell(col);
					cell.setCellValue(operation.getCategory().getName());
					cell.setCellStyle(xlsCellStyle);
					break;

				case TYP_REFUND:
					cell = operationRow.getCell(col); col++;
					cell.setCellValue(_activity.getString(R.string.xlsTypeRefund));
					cell.setCellStyle(xlsCellStyle);

					// Category
					cell = operationRow.getCell(col);
					cell.setCellStyle(xlsCellStyle);
					break;		
				default:
					break;
				}

				// Expense and participation
				allotments = operation.getAllotments();
				// For each friend, one expense cell and one participation cell are filled or just
				// styled, so borders stay continuous even for friends not in the operation.
				iter = _account.getFriends().getList().iterator();
				int nextCol = exp;
				while (iter.hasNext()) {
					friend = iter.next();
					// A null allotment means the friend takes no part in this operation; both of
					// that friend's cells get only a style.
					allot = allotments.get(friend);
					if (iter.hasNext()) {
						xlsCellStyle = amountStyle;
					} else {
						// Last friend column closes the block with a right border
						xlsCellStyle = xlsTotalCellStyle;
					}

					if (allot == null) {
						// Add an empty cell not concerned by the operation
						cell = operationRow.getCell(nextCol + friendCount);
						cell.setCellStyle(xlsCellStyle);
						cell = operationRow.getCell(nextCol);
						cell.setCellStyle(xlsCellStyle);
						nextCol++;
						continue;
					}

					// Fill expense
					if (allot.hasExpense()) {
						// A debt swaps the blocks and the sign: the expense goes negated into the
						// participation block, and the participation goes negated into the expense
						// block.
						if (operation.getType() == Operation.Type.TYP_DEBT) {
							cell = operationRow.getCell(nextCol + friendCount);
							cell.setCellValue(-allot.getExpenseInDefaultCurrency());
						} else {
							cell = operationRow.getCell(nextCol);
							cell.setCellValue(allot.getExpenseInDefaultCurrency());
						}
						cell.setCellStyle(xlsCellStyle);
						// The comment box is anchored to cover two columns and two rows from the
						// cell and is hidden until hovered.
						if (currencyOperation) {
							ClientAnchor anchor = createHelper.createClientAnchor();
							anchor.setCol1(cell.getColumnIndex());
							anchor.setCol2(cell.getColumnIndex() + 2);
							anchor.setRow1(operationRow.getRowNum());
							anchor.setRow2(operationRow.getRowNum() + 2);
							Comment comment = drawing.createCellComment(anchor);
							RichTextString str = createHelper.createRichTextString(allot.getExpenseStringInOperationCurrency());
							comment.setString(str);
							comment.setAuthor("ABCBA");
							comment.setVisible(false);
							cell.setCellComment(comment);			
						}
					} else {
						if (operation.getType() == Operation.Type.TYP_DEBT) {
							cell = operationRow.getCell(nextCol + friendCount);
						} else {
							cell = operationRow.getCell(nextCol);
						}
						cell.setCellStyle(xlsCellStyle);			
					}

					// Fill participation
					if (allot.hasParticipation()) {
						if (allot.isCoefficient()) {
							// Shares set by coefficient become a live formula on this row's total:
							// with the total in column G, row index 4, a coefficient of 2 and an
							// operation coefficient of 3, the formula is G5*2/3. For a debt the
							// total sums the negated expenses, so this formula is negative too,
							// like the negated fixed share below.
							s = String.valueOf(row + 1);
							String formula = getColumnName(exp - 1) + s + "*" + String.valueOf(allot.getCoefficient()) + "/" + operation.getCoefficient();
							
							if (operation.getType() == Operation.Type.TYP_DEBT) {
								cell = operationRow.getCell(nextCol);
							} else {
								cell = operationRow.getCell(nextCol + friendCount);
							}
							cell.setCellFormula(formula);
							cell.setCellStyle(xlsCellStyle);		
							if (currencyOperation) {
								ClientAnchor anchor = createHelper.createClientAnchor();
								anchor.setCol1(cell.getColumnIndex());
								anchor.setCol2(cell.getColumnIndex() + 2);
								anchor.setRow1(operationRow.getRowNum());
								anchor.setRow2(operationRow.getRowNum() + 2);
								Comment comment = drawing.createCellComment(anchor);
								RichTextString str = createHelper.createRichTextString(allot.getParticipationStringInOperationCurrency());
								comment.setString(str);
								comment.setAuthor("ABCBA");
								comment.setVisible(false);
								cell.setCellComment(comment);
							}
						} else {
							// Fixed shares are written as plain values in the default currency,
							// with the same block swap and negation for debts as the expense.
							if (operation.getType() == Operation.Type.TYP_DEBT) {
								cell = operationRow.getCell(nextCol);
								cell.setCellValue(-allot.getParticipationInDefaultCurrency());
							} else {
								cell = operationRow.getCell(nextCol + friendCount);
								cell.setCellValue(allot.getParticipationInDefaultCurrency());
							}
							cell.setCellStyle(xlsCellStyle);		
							if (currencyOperation) {
								ClientAnchor anchor = createHelper.createClientAnchor();
								anchor.setCol1(cell.getColumnIndex());
								anchor.setCol2(cell.getColumnIndex() + 2);
								anchor.setRow1(operationRow.getRowNum());
								anchor.setRow2(operationRow.getRowNum() + 2);
								Comment comment = drawing.createCellComment(anchor);
								RichTextString str = createHelper.createRichTextString(allot.getParticipationStringInOperationCurrency());
								comment.setString(str);
								comment.setAuthor("ABCBA");
								comment.setVisible(false);
								cell.setCellComment(comment);
							}
						}
					} else {
						// Even without a participation the cell gets a style, keeping the grid
						// borders intact.
						if (operation.getType() == Operation.Type.TYP_DEBT) {
							cell = operationRow.getCell(nextCol);
						} else {
							cell = operationRow.getCell(nextCol + friendCount);
						}
						cell.setCellStyle(xlsCellStyle);
					}

					nextCol++;
				}

				// Write the value in the operation currency
				cell = operationRow.getCell(5);
				// Column 5 gets the amount as text in the operation currency. With no extra
				// currency, exp - 1 is also 5, and the SUM formula written below replaces this
				// text.
				cell.setCellStyle(xlsCellRightStyle);
				cell.setCellValue(operation.getExpenseStringInOperationCurrency());

				// Compute the total amount
				if (operation.getType() == Operation.Type.TYP_DEBT) {
					// The row total sums the block that holds the expenses: the expense block
					// normally, the participation block for a debt.
					sc = operationRow.getCell(exp + friendCount);
					ec = operationRow.getCell(exp + friendCount * 2 - 1);
				} else {
					sc = operationRow.getCell(exp);
					ec = operationRow.getCell(exp + friendCount - 1);
				}
				// A1 references are one-based, hence the + 1: for exp = 7, three friends and row
				// index 4, a normal operation gives SUM(H5:J5).
				s = "SUM("+ getColumnName(sc.getColumnIndex()) + String.valueOf(sc.getRowIndex() + 1) + ":" + getColumnName(ec.getColumnIndex()) + String.valueOf(ec.getRowIndex() + 1) + ")";
				cell = operationRow.getCell(exp - 1);
				cell.setCellFormula(s);
				cell.setCellStyle(xlsTotalCellStyle);
				if (currencyOperation) {
					ClientAnchor anchor = createHelper.createClientAnchor();
					anchor.setCol1(cell.getColumnIndex());
					anchor.setCol2(cell.getColumnIndex() + 2);
					anchor.setRow1(operationRow.getRowNum());
					anchor.setRow2(operationRow.getRowNum() + 2);
					Comment comment = drawing.createCellComment(anchor);
					RichTextString str = createHelper.createRichTextString(operation.getExpenseStringInOperationCurrencyWithoutConfirm());
					comment.setString(str);
					comment.setAuthor("ABCBA");
					comment.setVisible(false);
					cell.setCellComment(comment);			
				}
				
				// Write the value with the comment
				cell = operationRow.getCell(commentCol);
				// The comment text goes in the column right after the participation block.
				cell.setCellValue(operation.getComment());
				cell.setCellStyle(xlsCellRightStyle);
				if (operation.getComment().length() > maxComment)
					maxComment = operation.getComment().length();
				
				// row is advanced only for shown operations, so after the loop it points at the
				// first row under them, which becomes the total row.
				row++;
			}
		}

		// Compute totals
		r = sheet.getRow(row);
		
		// Create layer for the total title
		CellStyle totalLabelStyle = workbook.createCellStyle();
		// Label style for the "Total" and "Balance" cells: orange fill, right-aligned.
		totalLabelStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
		totalLabelStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);		
		totalLabelStyle.setBorderBottom(CellStyle.BORDER_MEDIUM);
		totalLabelStyle.setBorderLeft(CellStyle.BORDER_MEDIUM);
		totalLabelStyle.setBorderRight(CellStyle.BORDER_THIN);
		totalLabelStyle.setAlignment(CellStyle.ALIGN_RIGHT);

		// Total title column 
		cell = r.getCell(exp - 2);
		// The "Total" label goes two columns left of the expense block, just before the
		// total-amount column.
		cell.setCellValue(_activity.getString(R.string.xlsTotal));
		cell.setCellStyle(totalLabelStyle);

		// Sum of the total amount column
		String lastOperationRow = String.valueOf(opRow + 4);
		// Sums the total-amount column from row 5 to the last operation row; with three shown
		// operations lastOperationRow is "7", giving SUM(G5:G7).
		s = getColumnName(exp - 1);
		cell = r.getCell(exp - 1);
		cell.setCellFormula("SUM(" + s + "5:" + s + lastOperationRow + ")");
		cell.setCellStyle(amountTotalStyle);

		// Sum each expense and participation column, and compute each friend balance (expense - participation)
		Row balanceRow = sheet.getRow(opRow + 5);
		// totalRow is the one-based number of the total row, and balanceRow is the zero-based row
		// just under it, where each friend's balance goes.
		String totalRow = String.valueOf(opRow + 5);
		iter = _account.getFriends().getList().iterator();
		col = exp;
		// For every friend, the expense and participation columns are summed over the operation
		// rows, and the balance is the expense total minus the participation total, in the
		// friend's expense column.
		while (iter.hasNext()) {
			iter.next();
			CellStyle totalStyle;
			CellStyle balanceStyle;
			// The last friend's cells use the styles with a medium right edge, closing the block.
			if (iter.hasNext()) {
				totalStyle = amountBottomStyle;
				balanceStyle = coloredAmountLeftStyle;
			} else {
				totalStyle = amountTotalStyle;
				balanceStyle = coloredAmountRightStyle;
			}
			String expenseColumn = getColumnName(col);
			cell = r.getCell(col);
			// With friend column H, three friends and three operations: H8 = SUM(H5:H7), K8 =
			// SUM(K5:K7), and the balance H9 = H8-K8, shown green when zero or positive, red when
			// negative.
			cell.setCellFormula("SUM(" + expenseColumn + "5:" + expenseColumn + lastOperationRow + ")");
			cell.setCellStyle(totalStyle);

			String participationColumn = getColumnName(col + friendCount);
			cell = r.getCell(col + friendCount);
			cell.setCellFormula("SUM(" + participationColumn + "5:" + participationColumn + lastOperationRow + ")");
			cell.setCellStyle(totalStyle);

			cell = balanceRow.getCell(col);
			cell.setCellFormula(expenseColumn + totalRow + "-" + participationColumn + totalRow);
			cell.setCellStyle(balanceStyle);
			col++;
		}

		// ----------------------------------------
		// Balance line (credit - debit)
		// ----------------------------------------
		r = sheet.getRow(row + 1);
		// The "Balance" label sits in the total-amount column of the balance row, next to the
		// per-friend balances.
		cell = r.getCell(exp - 1);
		cell.setCellValue(_activity.getString(R.string.xlsBalance));
		cell.setCellStyle(totalLabelStyle);

		// Add default signature
		r = sheet.getRow(row + 3);
		// The footer goes two rows under the balance row, in a small italic orange font, merged
		// across columns 1 to 10 like the title.
		f = workbook.createFont();
		f.setFontName("arial");
		f.setItalic(true);
		f.setFontHeightInPoints((short) 10); 
		f.setColor(IndexedColors.ORANGE.getIndex());

		CellStyle footerStyle = workbook.createCellStyle();
		footerStyle.setFont(f);

		cell = r.getCell(1);
		cell.setCellStyle(footerStyle);
		cell.setCellValue(_activity.getString(R.string.xlsFooter));
		sheet.addMergedRegion(new CellRangeAddress(row + 3, row + 3, 1, 10));

		// evaluate functions
		evaluator.evaluateAll();

		// .. and format columns for its content
		sheet.setColumnWidth(0, 256);
		// After evaluateAll has cached every formula result, column widths are set in units of
		// 1/256 of a character: column 0 is a one-character margin, the date column is 12
		// characters and the title column fits the longest title.
		sheet.setColumnWidth(1, 12 * 256);
		sheet.setColumnWidth(2, maxTitle * 256);
		// The comment column width is capped at 200 characters, below the 255-character maximum
		// that setColumnWidth accepts. The freeze pane that follows keeps rows 0 to 3 and every
		// column left of exp in view while scrolling.
		sheet.setColumnWidth(commentCol, Math.min(200, maxComment) * 256);
		
		// Freeze the headers
		sheet.createFreezePane(exp, 4);
	}

	// Zero-based column index to spreadsheet column letters
	private static String getColumnName(int index) {
		String excol = "";
		char ac;
		// Gives at most two letters, so it covers indices 0 to 701 (A to ZZ). For 27, the first
		// letter is 27 / 26 = 1, giving 'A', and the second is 27 % 26 = 1, giving 'B', so the
		// result is "AB"; for 26 it is "AA".
		if(index >= 26) {
			ac = (char)((index / 26) + 65 - 1);
			excol += ac;
		}
		ac = (char)((index % 26) + 65);
		excol += ac;
		return excol;
	}
	
	
	/**
	 * Shares the generated file through an ACTION_SEND chooser; when the file is missing it does
	 * nothing.
	 */
	public void send() {
		
		if (_file.exists()) {
			
			// The file is handed over as a content URI from FileManager, and the read-permission
			// flag lets the receiving app open it.
			Uri uri = FileManager.getUriForFile(_activity, _file);
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("application/vnd.ms-excel");
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			if (_account != null) {
				// The subject is the account name plus ".xls", inserted into a localized template.
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(_activity.getString(R.string.emailAbcbaReportOfS), _account.getName() + ".xls"));
			}
			// The HTML from generateEmail becomes styled text; if generateEmail never ran, the
			// body is empty.
			shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(_html));

			// Add recipients
            if (!_recipients.isEmpty()) {
                // Every stored recipient already has a non-empty address, as addRecipient ensures.
                int idx = 0;
                String[] addressList = new String[_recipients.size()];
				for (Friend f : _recipients) {
                    addressList[idx++] = f.getFormattedEmail();
				}
                shareIntent.putExtra(Intent.EXTRA_EMAIL, addressList);
			}

			// When no installed app handles the intent, a short toast is shown in place of an
			// error.
			try {
				_activity.startActivity(shareIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(_activity, _activity.getString(R.string.toastNoApplicationToSendXls), Toast.LENGTH_SHORT).show();
			}
		}
	}	

	/**
	 * Opens the generated file in a viewer app, with the same content URI and read grant as send;
	 * when the file is missing it does nothing.
	 */
	public void preview() {
		if (_file.exists()) {
			Uri uri = FileManager.getUriForFile(_activity, _file);
			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			viewIntent.setDataAndType(uri, "application/vnd.ms-excel");
			viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				_activity.startActivity(viewIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(_activity, _activity.getString(R.string.toastNoApplicationToViewXls), Toast.LENGTH_SHORT).show();
			}
		}
	}	

	/**
	 * Shows a progress dialog, does the work off the UI thread, then replaces the dialog with the
	 * result dialog, whose buttons call back into onPreview and onShare.
	 */
	public void generateAndSend() {
		final DlgProcessing 	dlgProcessing = new DlgProcessing(_activity);
		final DlgXlsGenerated.OnXlsEventListener thisGenerator = this;
		dlgProcessing.setText(R.string.dialogGeneratingReport);
		dlgProcessing.show();
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// The order matters: the locale is forced before any resource string is read in
				// generate and generateEmail, and restored only after both are done.
				forceLocale();
				generate();
				generateEmail();
				restoreLocale();
				// Dialogs must be created on the UI thread, so the result dialog is posted there
				// once the background work ends.
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DlgXlsGenerated dlgXlsGenerated = new DlgXlsGenerated(_activity);
						dlgXlsGenerated.setOnXlsEventListener(thisGenerator);
						dlgXlsGenerated.show();
						// Any exception from dismissing the progress dialog is ignored, so the
						// result dialog that is already shown stays up.
						try {
							dlgProcessing.dismiss();
						} catch (Exception e) {
						}
					}
				});
			}
		});
		t.start();
	}

	@Override
	public void onPreview(DlgXlsGenerated view) {
		preview();
	}

	/**
	 * Sends first and then closes the dialog; preview leaves the dialog open.
	 */
	@Override
	public void onShare(DlgXlsGenerated view) {
		send();
		view.dismiss();
	}
}
