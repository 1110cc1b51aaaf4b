/*
 * A calculator screen: digit, dot and operator buttons append their labels to an expression, and
 * after each edit a recursive split-based evaluator computes it and shows "= value" below. The
 * starting expression comes from the "operations" extra and survives recreation through the saved
 * state. Confirm returns the expression and value with RESULT_FIRST_USER, the cancel button
 * returns RESULT_FIRST_USER + 1, and leaving any other way keeps the RESULT_CANCELED set in
 * onCreate. Large screens get a dialog theme.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vellavel.abcbacore.gui.ViewEditTitle;

import java.util.Locale;

public class ActCalculator extends Activity implements View.OnClickListener, ViewEditTitle.OnTitleListener
{
	/**
	 * Value of the current expression, refreshed by calculate() after every edit and returned on
	 * confirm.
	 */
	double _result;
	TextView _textOperations;
	TextView _textResult;
	Button _buttonDelete;
	ImageButton _buttonBack;
	Button _button0;
	Button _button1;
	Button _button2;
	Button _button3;
	Button _button4;
	Button _button5;
	Button _button6;
	Button _button7;
	Button _button8;
	Button _button9;
	Button _buttonDiv;
	Button _buttonMult;
	Button _buttonMinus;
	Button _buttonPlus;
	Button _buttonDot;
	Button _buttonEqual;
	ViewEditTitle _title;
	
	public ActCalculator()
	{
		_result = 0.0d;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so that it takes effect; only the LARGE size
		// class gets the dialog look.
		int sizeScreen = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		boolean large = sizeScreen == Configuration.SCREENLAYOUT_SIZE_LARGE;
		if (large)
			setTheme(R.style.DialogBackground);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_calculator);
		
		_title = (ViewEditTitle) findViewById(R.id.title);
		_title.setListener(this);
		
		_textOperations = (TextView) findViewById(R.id.textOperations);
		_textResult = (TextView) findViewById(R.id.textResult);
		_buttonDelete = (Button) findViewById(R.id.buttonDelete);
		_buttonBack = (ImageButton) findViewById(R.id.buttonBack);
		_button0 = (Button) findViewById(R.id.button0);
		_button1= (Button) findViewById(R.id.button1);
		_button2 = (Button) findViewById(R.id.button2);
		_button3 = (Button) findViewById(R.id.button3);
		_button4 = (Button) findViewById(R.id.button4);
		_button5 = (Button) findViewById(R.id.button5);
		_button6 = (Button) findViewById(R.id.button6);
		_button7 = (Button) findViewById(R.id.button7);
		_button8 = (Button) findViewById(R.id.button8);
		_button9 = (Button) findViewById(R.id.button9);
		_buttonDiv = (Button) findViewById(R.id.buttonDiv);
		_buttonMult = (Button) findViewById(R.id.buttonMult);
		_buttonMinus = (Button) findViewById(R.id.buttonMinus);
		_buttonPlus = (Button) findViewById(R.id.buttonPlus);
		_buttonDot = (Button) findViewById(R.id.buttonDot);
		_buttonEqual = (Button) findViewById(R.id.buttonEqual);
		
		_textOperations.setText("");
		_textResult.setText("");

		_buttonDelete.setOnClickListener(this);
		_buttonBack.setOnClickListener(this);
		_button0.setOnClickListener(this);
		_button1.setOnClickListener(this);
		_button2.setOnClickListener(this);
		_button3.setOnClickListener(this);
		_button4.setOnClickListener(this);
		_button5.setOnClickListener(this);
		_button6.setOnClickListener(this);
		_button7.setOnClickListener(this);
		_button8.setOnClickListener(this);
		_button9.setOnClickListener(this);
		
		_buttonDiv.setOnClickListener(this);
		_buttonMult.setOnClickListener(this);
		_buttonMinus.setOnClickListener(this);
		_buttonPlus.setOnClickListener(this);
		_buttonDot.setOnClickListener(this);
		_buttonEqual.setOnClickListener(this);

		Intent intent = getIntent();
		_textOperations.setText(intent.getStringExtra("operations"));
		
		// Default outcome, so leaving with the back key reports RESULT_CANCELED, distinct from the
		// cancel button's code.
		setResult(Activity.RESULT_CANCELED);
	}
	
	@Override
	public void onClick(View view)
	{
		if (view == _buttonDelete)
		{
			_textOperations.setText("");
			calculate();
		}
		else if (view == _buttonBack)
		{
			String text = _textOperations.getText().toString();
			if (text.length() > 0)
			{
				_textOperations.setText(text.substring(0, text.length() - 1));
			}
			calculate();
		}
		else if (view == _buttonEqual)
		{
			// Replaces the expression by its value with two decimals, e.g. 7÷2 becomes 3.50, which
			// evaluates to itself, so no result line is shown.
			_textOperations.setText(doubleToString(_result));
			calculate();
		}
		else
		{
			// Every other registered view is a digit, operator or dot Button whose label is
			// appended as is, so labels must be the exact symbols the evaluator splits on.
			Button b = (Button) view;
			_textOperations.setText(_textOperations.getText().toString() + b.getText());
			calculate();
		}
	}
	
	private void calculate()
	{
		String text = _textOperations.getText().toString();
		_result = calculate(text);
		
		String s = doubleToString(_result);
		// Hides the result line when the expression is empty or already equals its formatted
		// value, e.g. typing 3.50.
		if (s.equals(text) || text.length() == 0)
			_textResult.setText("");
		else
			_textResult.setText("= " + s);
	}
	
	/**
	 * Always two decimals with '.' as separator, whatever the device locale, so Double.parseDouble
	 * can read the text back after equal.
	 */
	private static String doubleToString(double value)
	{
		// TODO Peut mieux faire comme localiser la virgule...
		return String.format(Locale.ENGLISH, "%1$.2f", value);
	}

	/**
	 * Splits on the first operator found in the order '+', '-', '×', '÷' and evaluates each piece
	 * recursively, so × and ÷ bind tighter. Example: 2+3×4-1 splits on '+' into 2 and 3×4-1, and
	 * the second piece gives 12-1 = 11, so the total is 13. Minus and divide chain left to right:
	 * 10-2-3 gives 5. Empty text gives 0.
	 */
	private static double calculate(String s)
	{
		double result = 0;
		if (s.length() > 0)
		{
			String[] ops = s.split("\\+");
			if (ops.length > 1)
				result = addition(ops);
			else
			{
				ops = s.split("-");
				if (ops.length > 1)
					result = subtract(ops);
				else
				{
					ops = s.split("×");
					if (ops.length > 1)
						result = multiply(ops);
					else
					{
						ops = s.split("÷");
						if (ops.length > 1)
							result = divide(ops);
						else
						{
							// Reached with no operator between pieces. A trailing operator, as in
							// 5+, survives because split drops trailing empty strings; it is
							// stripped here and 5 is parsed. Unparsable text such as 1.2.3 leaves
							// 0.
							try
							{
								char derChar = s.charAt(s.length() - 1);
								if (derChar == '+' || derChar == '-' || derChar == '×' || derChar == '÷')
									s = s.substring(0, s.length() - 1);
								result = Double.parseDouble(s);
							}
							catch (NumberFormatException e)
							{
								// Invalid format
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	private static double addition(String[] ops)
	{
		// Starts at 0, so an empty piece from a leading '+' adds nothing.
		double result = 0;
		for (int i = 0; i < ops.length; i++)
			result += calculate(ops[i]);

		return result;
	}

	private static double subtract(String[] ops)
	{
		// A leading '-' yields an empty first piece worth 0, so -5 evaluates to 0-5 = -5.
		double result = calculate(ops[0]);
		for (int i = 1; i < ops.length; i++)
			result -= calculate(ops[i]);

		return result;
	}
	
	private static double multiply(String[] ops)
	{
		// An empty piece counts as 0, so ×3 gives 0.
		double result = calculate(ops[0]);
		for (int i = 1; i < ops.length; i++)
			result *= calculate(ops[i]);

		return result;
	}

	private static double divide(String[] ops)
	{
		double result = calculate(ops[0]);
		for (int i = 1; i < ops.length; i++)
		{
			double num = calculate(ops[i]);
			// Pieces worth zero are skipped instead of dividing, so 8÷0÷2 gives 4 rather than
			// infinity.
			if (num != 0)
				result /= num;
		}
		
		return result;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs after onRestoreInstanceState, which may have replaced the expression, so the result
		// line matches it.
		calculate();
	}
	
	@Override
	public void onCancel()
	{
		// A code distinct from RESULT_CANCELED lets the caller tell this button from the back key.
		setResult(Activity.RESULT_FIRST_USER + 1);
		_textOperations.setText("");
		calculate();
		finish();
	}

	@Override
	public void onConfirm()
	{
		Intent result = new Intent();
		// The expression is stored as the CharSequence from the view; its numeric value goes under
		// "result".
		result.putExtra("operations", _textOperations.getText());
		result.putExtra("result", _result);
		setResult(Activity.RESULT_FIRST_USER, result);
		_textOperations.setText("");
		calculate();
		finish();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("operations", _textOperations.getText().toString());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		// Only a non-empty saved expression replaces the one taken from the intent in onCreate.
		String text = savedInstanceState.getString("operations", "");
		if (! text.isEmpty())
			_textOperations.setText(text);
	}
	
	
}
