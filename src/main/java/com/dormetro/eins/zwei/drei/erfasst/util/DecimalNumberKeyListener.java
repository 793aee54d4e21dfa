package com.dormetro.eins.zwei.drei.erfasst.util;

import android.text.Spanned;
import android.text.method.DigitsKeyListener;

public class DecimalNumberKeyListener extends DigitsKeyListener {
	private int mPositiveNumbers = 1;
    private int mDecimalNumbers = 1;

    public DecimalNumberKeyListener(boolean sign, int positiveNumbers, int decimalNumbers)
    {
        super(sign, decimalNumbers != 0); 

        mPositiveNumbers = positiveNumbers;
        mDecimalNumbers = decimalNumbers;
    }

    @Override
    public CharSequence filter(CharSequence input, int inputStart,
                               int inputEnd, Spanned currentText,
                               int destStart, int destEnd)
    {
        CharSequence filteredInput = super.filter(input, inputStart, inputEnd, currentText, destStart, destEnd);

        if (filteredInput != null || input.equals("") || input.equals("-") || input.equals("."))
        {
            return filteredInput;
        }

        String currentEditorText = currentText.toString();
        int dotIndex = currentEditorText.indexOf('.');
        
        if (dotIndex >= 0)
        {
            int nbDigitsAfterDot = (currentEditorText.length() - 1) - dotIndex; // Example: "12.34" 5 chars, nbDigitsAfterDot = 4 - 2 = 2 

            if (destStart > dotIndex) // We input something after dot position
            {
                nbDigitsAfterDot += 1 - (destEnd - destStart); // Count the new digit, minus the replaced ones

                if (nbDigitsAfterDot > mDecimalNumbers)
                    return "";
            }

            if (destStart <= dotIndex) // We input something before dot position
            {
                // Number of digits before dot by resulting string (add input str)
            	int nbOfDigitsBeforeDot = dotIndex + 1 - (Math.min(destEnd, dotIndex) - destStart);
            	if(currentEditorText.startsWith("-")) {
            		nbOfDigitsBeforeDot--;
            	}
                if (nbOfDigitsBeforeDot > mPositiveNumbers) {
                    return "";
                }
            }
        }
        else // currentEditorText doesn't have a dot
        {
        	// Number of digits before dot by current string (without inpout str)
            int nbOfDigitsBeforeDot = currentEditorText.length() - (destEnd - destStart);
            if(currentEditorText.startsWith("-")) {
        		nbOfDigitsBeforeDot--;
        	}
            // nbOfDigitsBeforeDot will be zero if currentText is empty
            if (nbOfDigitsBeforeDot >= mPositiveNumbers) {
            	return "";
            }
        }
        return filteredInput;
    }
}
