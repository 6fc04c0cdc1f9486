/*
 * Chooses where a training game is saved from two scoresheet values. The UTC date-time key gives
 * the year and month directories and the file suffix. The Event extra property names the mode
 * directory and prefixes the file name.
 */
package com.sytania;

import it.chesslab.scoresheet.Scoresheet;
import it.ghero.commons.DateLib;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Naming su disco delle partite di training:
 * {@code <baseDir>/<Event>/<yyyy>/<MM>/<Event>-<data>.pgn}.
 */
final class TrainingFileNamer implements ArchiveLayout {

	static final String TRAINING_NAME = "training";

	@Override
	public String getSource() {
		return TRAINING_NAME;
	}

	@Override
	public File chooseFile(File baseDir, Scoresheet scoresheet) {
		String utcKey = PgnGames.getUtcDateTimeKey(scoresheet);
		Date dateTime;
		try {
			dateTime = DateLib.parse(utcKey, "yyyyMMddHHmmss", Locale.ITALIAN);
		} catch (ParseException ex) {
			// A key that does not match yyyyMMddHHmmss stops the save with an unchecked exception.
			throw new IllegalStateException(ex);
		}

		String modeName = (String) scoresheet.getExtraProperties().get("Event");

		File modeDir = new File(baseDir, modeName);
		File yearDir = new File(modeDir, new SimpleDateFormat("yyyy").format(dateTime));
		File monthDir = new File(yearDir, new SimpleDateFormat("MM").format(dateTime));
		String fileName = modeName + "-" + utcKey + ".pgn";
		return new File(monthDir, fileName);
	}
}
