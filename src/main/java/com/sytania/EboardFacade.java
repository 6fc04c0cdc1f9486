/*
 * Static entry points for the electronic board. They look up EboardManager and other services from
 * the dispatcher's context and act only when the active mode is a BoardController. The model is
 * resolved from the manager, falling back to DGT. listPortOptions refreshes the cached
 * PORT_OPTIONS, which formatPortLabel then reads, so descriptive port labels appear only after a
 * listing.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Position;
import it.ghero.commons.StringLib;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class EboardFacade {

	/**
	 * Replaced as a whole on each listing; it starts empty.
	 */
	private static volatile List<EboardPorts.Port> PORT_OPTIONS = List.of();

	private EboardFacade() {}

	public static void sendBoardData(int[] data) {
		getService(EboardManager.class).setLightsState(data);
	}

	public static void resetBoardIfNeeded() {
		var mode = ModeManager.getActiveMode();
		// Takes back only when the active mode is a BoardController with pending work.
		if (mode instanceof BoardController bc && bc.hasPendingWork2())
		    getService(EboardManager.class).takeBack();
	}

	public static boolean canUseEboard() {
		var mode = ModeManager.getActiveMode();
		// Modes other than BoardController do not restrict board use.
		return mode instanceof BoardController bc ? bc.isInteractive() : true;
	}

	public static List<SettingsRegistry.SettingItem> getEboardModels() {
		return SettingsRegistry.items;
	}

	public static void updateEboardPosition() {
		var mode = ModeManager.getActiveMode();
		if (!(mode instanceof BoardController bc)) return;
		// Short-circuit order: driver readiness first, then a saved model, and only when both fail
		// a model choice through detectEboardModel.
		boolean available =
				getService(EboardManager.class).isDriverReady()
				|| EboardFacade.isEboardConnected()
				|| detectEboardModel();
		if (!available) return;
		bc.toggleClock();
	}

	public static void syncEboardIfConnected() {
		if (Settings.isEboardAutoconnect() && isEboardConnected()) updateEboardPosition();
	}

	public static boolean isEboardConnected() { return Settings.getEboardModel() != null; }

	public static EboardModel getEboardModel() {
		EboardModel eboardModel = getService(EboardManager.class).getModel();
		// Falls back to DGT when the manager holds no model.
		return eboardModel != null ? eboardModel : EboardModel.DGT;
	}

	public static String getEboardModelLabel() {
		return Messages.get(getEboardModel().getDialogKey());
	}

	public static String getEboardLabelIfConnected() {
		return isEboardConnected() ? getEboardModelLabel() : null;
	}

	public static boolean detectEboardModel() {
		// Offers the available models with the saved one preselected. A choice is applied only if
		// Settings.matches accepts it; a null choice returns false.
		EboardModel model =
			ChessController.getInstance().choose(Settings.getEboardModel(), EboardModel.availableModels());
		if (model != null && Settings.saveOptions(Map.of("EBOARD_MODEL", model.name()))) {
			getService(EboardManager.class).setModel(model);
			return true;
		}
		return false;
	}

	public static CompletePosition getEboardPosition(int time) {
		Position position = getService(EngineStatus2.class).getPosition();
		// Null when the service has no position.
		return position != null ? EboardManager.createCompletePosition(position, time) : null;
	}

	private static <T> T getService(Class<T> cls) {
		return EventDispatcher.getInstance().getContext().getBean(cls);
	}

	static List<String> listPortOptions() {
		List<String> options = new ArrayList<>();
		// The empty first option stands for automatic detection, and formatPortLabel maps it to
		// the auto label.
		options.add("");
		PORT_OPTIONS = EboardPorts.list();
		for (EboardPorts.Port p : PORT_OPTIONS) options.add(p.name());
		String current = Settings.getEboardPort();
		// A saved port that was not detected is still appended, so it stays selectable.
		if (!current.isEmpty() && !options.contains(current)) options.add(current);
		return options;
	}

	static String formatPortLabel(String option) {
		// Adds the description only when it is non-blank and differs from the name; otherwise the
		// raw option is returned.
		if (StringLib.isBlank(option)) return Messages.get("SETTINGS_EBOARD_PORT_AUTO");
		for (EboardPorts.Port p : PORT_OPTIONS)
			if (p.name().equals(option) && !StringLib.isBlank(p.description())
					&& !p.description().equals(option)) {
				return Messages.getWithParams("SETTINGS_EBOARD_PORT_VALUE",
						Map.of("PORT", option, "DESCRIPTION", p.description()));
			}
		return option;
	}
}
