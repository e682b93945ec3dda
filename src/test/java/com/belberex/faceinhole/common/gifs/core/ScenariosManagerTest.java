/*
 * Tests ScenariosManager's lookups against the sample expansion file, which is copied into place
 * and opened on the shared instance before each test.
 */
package com.belberex.faceinhole.common.gifs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Point;

import com.belberex.faceinhole.common.gifs.model.Scenario;
import com.belberex.faceinhole.gifs.Expansion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScenariosManagerTest {
    /**
     * The shared instance is reopened before every test, after the file has been copied.
     */
    private final ScenariosManager scenarios = ScenariosManager.sharedInstance();

    @Before
    public void open() throws Exception {
        Expansion.install(RuntimeEnvironment.getApplication());
        scenarios.open(RuntimeEnvironment.getApplication());
    }

    private static List<String> titles(ArrayList<Scenario> list) {
        // Keeps the list's order, so the assertions also check the order of the scenarios.
        List<String> titles = new ArrayList<>();
        for (Scenario s : list) titles.add(s.scenarioTitle);
        return titles;
    }

    @Test
    public void sizesAndPositionsComeFromTheRightScenarioHoleAndFrame() {
        // An unknown scenario id gives null instead of a size.
        assertNull(scenarios.getScenarioRawSize(99));
        assertEquals(new Point(120, 160), scenarios.getScenarioRawSize(2));
        assertEquals(3, scenarios.getScenarioNumFrames(1));
        // Scenario 1's hole 0 has its reference eyes 60 apart on the row y = 100, the distance
        // PhotoGifTest matches a face against.
        assertEquals(new Point(130, 100), scenarios.getLeftEyePositionRefForHole(1, 0));
        assertEquals(new Point(190, 100), scenarios.getRightEyePositionRefForHole(1, 0));
        assertEquals(new Point(64, 50), scenarios.getLeftHoleFramePosition(1, 1, 0));
        assertEquals(new Point(100, 54), scenarios.getRightHoleFramePosition(1, 2, 0));
        assertEquals(-1000, scenarios.getLeftHoleFramePosition(2, 1, 0).x);
    }

    @Test
    public void searchMatchesTitleAndTagsIgnoringCaseAndEmptyListsAllInOrder() {
        // An empty query lists every scenario in stored order; ASTRONAUT finds Space Walk although
        // its title lacks the word, so tags are searched as well and case is ignored.
        assertEquals(List.of("Space Walk", "Beach Party", "Snowman"), titles(scenarios.searchScenarios("")));
        assertEquals(List.of("Space Walk"), titles(scenarios.searchScenarios("ASTRONAUT")));
        assertEquals(List.of("Beach Party"), titles(scenarios.searchScenarios("beach")));
        assertEquals(List.of(), titles(scenarios.searchScenarios("dragon")));
    }
}
