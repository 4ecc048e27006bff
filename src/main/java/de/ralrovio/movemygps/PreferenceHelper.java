/*
 * Persists two 2×21 integer matrices in the private preferences file "MyPrefMoveMyGPS", choosing
 * between the key prefixes TM_LR_ and TM_TD_ by the LR flag. Reading treats a matrix whose first
 * two entries are both zero as unset and fills it through CalibrateGDialog before returning it.
 */
package de.ralrovio.movemygps;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import de.ralrovio.movemygps.dialogs.CalibrateGDialog;

public class PreferenceHelper {

	Context myContext;

	public PreferenceHelper(Context mContext) {

		myContext = mContext;

	}
	
	/**
	 * Keys follow "TM_LR_i_j" for row i and column j, for example TM_LR_1_20 for the last entry;
	 * any missing key reads as 0.
	 */
	public int[][] readTranslationMatrix(boolean LR){

		int i,j;

		SharedPreferences lSettings;

		lSettings = myContext.getSharedPreferences("MyPrefMoveMyGPS",
				Activity.MODE_PRIVATE);
		
		int[][] translationMatrix = new int[2][21];

		for (i = 0; i < 2; i++) {
			for (j = 0; j < 21; j++) {

				if(LR){
					
					translationMatrix[i][j] = lSettings.getInt("TM_LR_"+i+"_"+j,0);
					
				} else {
					
					translationMatrix[i][j] = lSettings.getInt("TM_TD_"+i+"_"+j,0);
					
				}
				
			}
		}
		
		// Nothing stored yet: let the calibration dialog save a matrix, then read again
		if(translationMatrix[0][0]==0&&translationMatrix[0][1]==0){
			
			CalibrateGDialog cgd = new CalibrateGDialog(myContext, false);
			
			cgd.saveMatrix();

			// Reading again returns what saveMatrix actually persisted, not the zeros read above.
			return readTranslationMatrix(LR);
			
		} else {

		return translationMatrix;

		}

	}

public boolean isTranslationMatrixSeted(){

int[][] matrix = readTranslationMatrix(true);

// Uses the same unset test as readTranslationMatrix, on the LR matrix only.
return (matrix[0][0]!=0||matrix[0][1]!=0);

}

	/**
	 * Needs at least 2 rows of 21 entries each; a shorter array throws before commit, so this call
	 * then persists nothing.
	 */
	public void writeTranslationMatrix(int[][] translationMatrix, boolean LR){
		
		int i,j;
		
		
		SharedPreferences activitySettings;

		activitySettings = myContext.getSharedPreferences(
				"MyPrefMoveMyGPS", Activity.MODE_PRIVATE);

		Editor activitySettingsEditor;

		activitySettingsEditor = activitySettings.edit();

		for (i = 0; i < 2; i++) {
			
			for (j = 0; j < 21; j++) {
				
				
				
				if(LR){

					activitySettingsEditor.putInt("TM_LR_"+i+"_"+j,translationMatrix[i][j]);
					
				} else {
					
					activitySettingsEditor.putInt("TM_TD_"+i+"_"+j,translationMatrix[i][j]);
					
				}

				
			}
			
			
		}
		
		
		// commit writes synchronously, so all 42 entries are saved together.
		activitySettingsEditor.commit();
	}

}
