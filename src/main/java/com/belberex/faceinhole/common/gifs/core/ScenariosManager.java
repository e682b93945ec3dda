package com.belberex.faceinhole.common.gifs.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.belberex.faceinhole.common.gifs.model.MyColor;
import com.belberex.faceinhole.common.gifs.model.Scenario;
import com.belberex.faceinhole.common.gifs.model.ScenarioHole;
import com.belberex.faceinhole.common.gifs.model.ScenarioHoleFrame;
import com.google.android.vending.expansion.downloader.Helpers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Reads the scenarios from the main expansion file: SCENARIOS_FILE lists them, with the model's
 * field names as keys, and the images of scenario id sit beside it as id/frame_n.png, with
 * optional id/mask_n.png, id/top_n.png and id/under_n.png, n starting at 1. Methods taking a
 * scenarioId look it up by _id.
 */
public class ScenariosManager {

	public static final String SCENARIOS_FILE = "scenarios.json";

	private static ScenariosManager instance;

	public static ScenariosManager sharedInstance() {
		if (instance == null) {
			instance = new ScenariosManager();
		}
		return instance;
	}

	private ZipResourceFile expansionFile;
	private ArrayList<Scenario> scenarios = new ArrayList<>();

	/**
	 * Opens the main expansion file where Startup checks for it and reads its scenarios, sorted
	 * by order. A missing or unreadable file leaves no scenarios.
	 */
	public void open(Context context) {
		String fileName = Helpers.getExpansionAPKFileName(context, true, AppSettings.EXPANSION_VERSION_MAIN);
		scenarios = new ArrayList<>();
		try {
			expansionFile = new ZipResourceFile(Helpers.generateSaveFileName(context, fileName));
			JSONArray list = new JSONArray(new String(readEntry(SCENARIOS_FILE), "UTF-8"));
			for (int i = 0; i < list.length(); i++) {
				scenarios.add(parseScenario(list.getJSONObject(i)));
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		Collections.sort(scenarios, new Comparator<Scenario>() {
			@Override
			public int compare(Scenario lhs, Scenario rhs) {
				return lhs.order - rhs.order;
			}
		});
	}

	private static Scenario parseScenario(JSONObject json) throws JSONException {
		Scenario scenario = new Scenario();
		scenario._id = json.getInt("_id");
		scenario.scenarioTitle = json.getString("scenarioTitle");
		scenario.order = json.getInt("order");
		scenario.tags = json.optString("tags", "");
		JSONObject size = json.getJSONObject("frameSize");
		scenario.frameSize = new Point(size.getInt("x"), size.getInt("y"));
		scenario.numHoles = json.getInt("numHoles");
		scenario.numFrames = json.getInt("numFrames");
		scenario.frameRate = (float) json.getDouble("frameRate");
		scenario.loop = json.getBoolean("loop");
		scenario.holes = new ArrayList<>();
		JSONArray holes = json.getJSONArray("holes");
		for (int h = 0; h < holes.length(); h++) {
			JSONObject holeJson = holes.getJSONObject(h);
			ScenarioHole hole = new ScenarioHole();
			hole.brightness = holeJson.getInt("brightness");
			hole.contrast = holeJson.getInt("contrast");
			hole.saturation = holeJson.getInt("saturation");
			hole.hue = holeJson.getInt("hue");
			hole.r = holeJson.getInt("r");
			hole.g = holeJson.getInt("g");
			hole.b = holeJson.getInt("b");
			hole.leftEyeX = holeJson.getInt("leftEyeX");
			hole.leftEyeY = holeJson.getInt("leftEyeY");
			hole.rightEyeX = holeJson.getInt("rightEyeX");
			hole.rightEyeY = holeJson.getInt("rightEyeY");
			hole.frames = new ArrayList<>();
			JSONArray frames = holeJson.getJSONArray("frames");
			for (int f = 0; f < frames.length(); f++) {
				JSONObject frameJson = frames.getJSONObject(f);
				ScenarioHoleFrame frame = new ScenarioHoleFrame();
				frame.left_x = frameJson.getInt("left_x");
				frame.left_y = frameJson.getInt("left_y");
				frame.right_x = frameJson.getInt("right_x");
				frame.right_y = frameJson.getInt("right_y");
				hole.frames.add(frame);
			}
			scenario.holes.add(hole);
		}
		return scenario;
	}

	private byte[] readEntry(String name) throws IOException {
		InputStream in = expansionFile.getInputStream(name);
		if (in == null) {
			throw new IOException("No " + name + " in the expansion file");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int length;
		while ((length = in.read(buffer)) > 0) {
			out.write(buffer, 0, length);
		}
		in.close();
		return out.toByteArray();
	}

	private Scenario getScenario(int scenarioId) {
		for (Scenario scenario : scenarios) {
			if (scenario._id == scenarioId) {
				return scenario;
			}
		}
		return null;
	}

	/**
	 * The scenarios whose title or tags hold the query, ignoring case, in order. An empty or null
	 * query gives them all.
	 */
	public ArrayList<Scenario> searchScenarios(String query) {
		ArrayList<Scenario> results = new ArrayList<>();
		String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
		for (Scenario scenario : scenarios) {
			if (scenario.scenarioTitle.toLowerCase(Locale.ROOT).contains(q) || scenario.tags.toLowerCase(Locale.ROOT).contains(q)) {
				results.add(scenario);
			}
		}
		return results;
	}

	/** The frame size of the scenario, or null for an unknown id. */
	public Point getScenarioRawSize(int scenarioId) {
		Scenario scenario = getScenario(scenarioId);
		return scenario == null ? null : scenario.frameSize;
	}

	public float getScenarioFrameRate(int scenarioId) {
		return getScenario(scenarioId).frameRate;
	}

	public int getScenarioNumFrames(int scenarioId) {
		return getScenario(scenarioId).numFrames;
	}

	/** The colour that the face in hole 0 is tinted toward. */
	public MyColor getScenarioColor(int scenarioId) {
		ScenarioHole hole = getScenario(scenarioId).holes.get(0);
		MyColor color = new MyColor();
		color.red = hole.r;
		color.green = hole.g;
		color.blue = hole.b;
		return color;
	}

	/** Where the left eye of a face is to be, in AppSettings.scenarioRef coordinates. */
	public Point getLeftEyePositionRefForHole(int scenarioId, int hole) {
		ScenarioHole h = getScenario(scenarioId).holes.get(hole);
		return new Point(h.leftEyeX, h.leftEyeY);
	}

	public Point getRightEyePositionRefForHole(int scenarioId, int hole) {
		ScenarioHole h = getScenario(scenarioId).holes.get(hole);
		return new Point(h.rightEyeX, h.rightEyeY);
	}

	/** The hole's left eye in frame pixels; x is -1000 in a frame without the hole. */
	public Point getLeftHoleFramePosition(int scenarioId, int frame, int hole) {
		ScenarioHoleFrame f = getScenario(scenarioId).holes.get(hole).frames.get(frame);
		return new Point(f.left_x, f.left_y);
	}

	public Point getRightHoleFramePosition(int scenarioId, int frame, int hole) {
		ScenarioHoleFrame f = getScenario(scenarioId).holes.get(hole).frames.get(frame);
		return new Point(f.right_x, f.right_y);
	}

	/** Frame n (from 1) of the scenario. */
	public Bitmap loadFrame(int scenarioId, int frame) throws IOException {
		return loadImage(scenarioId + "/frame_" + frame + ".png");
	}

	/** The frame's mask, mutable, or null when the frame has none. */
	public Bitmap loadMaskFrame(Context context, int scenarioId, int frame) throws IOException {
		return loadImage(scenarioId + "/mask_" + frame + ".png");
	}

	/** The layer drawn over the frame, or null. */
	public Bitmap loadTopFrame(Context context, int scenarioId, int frame) throws IOException {
		return loadImage(scenarioId + "/top_" + frame + ".png");
	}

	/** The layer drawn under the frame, or null. */
	public Bitmap loadUnderFrame(Context context, int scenarioId, int frame) throws IOException {
		return loadImage(scenarioId + "/under_" + frame + ".png");
	}

	private Bitmap loadImage(String name) throws IOException {
		InputStream in = expansionFile.getInputStream(name);
		if (in == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return bitmap;
	}
}
