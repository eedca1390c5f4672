/*
 * Checks the local parser for the newer protocol: how the factory picks a parser from the reported
 * software version and key, and how configuration, schedules and scenes are parsed. Results are
 * compared as text through describe and describeAll, so field names and their order come from
 * describe. In the rejection tests each bad entry sits beside a valid one, and the whole parse
 * must return null with errorMassage holding that entry's message.
 */
package com.philips.lighting.hue.sdk.clip;

import static com.philips.lighting.hue.sdk.clip.ParseBridgeFile.describe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class PHCLIPParser1_1Test {

    private final PHCLIPParser1_1 parser = PHCLIPParser1_1.getInstance(PHParserFactory.LOCAL_KEY);

    @Test
    public void factoryPicksTheParserByVersionAndKeyAndTheConfigGetsItsClock() throws Exception {
        // Versions 264845 and 264846 get different parsers; the local key gets the newer parser
        // for an eight-character version too, while key 1 gets no parser at all.
        assertEquals(PHCLIPParser1_0.class, PHParserFactory.getParser(json("{config:{swversion:'264845'}}"), 13364).getClass());
        assertEquals(PHCLIPParser1_1.class, PHParserFactory.getParser(json("{config:{swversion:'264846'}}"), 13364).getClass());
        assertEquals(PHCLIPParser1_1.class, PHParserFactory.getParser(json("{config:{swversion:'01012917'}}"), PHParserFactory.LOCAL_KEY).getClass());
        assertNull(PHParserFactory.getParser(json("{config:{swversion:'264846'}}"), 1));
        // Without a software version the 1.0 parser reads the answer.
        assertEquals(PHCLIPParser1_0.class, PHParserFactory.getParser(json("{config:{}}"), 13364).getClass());
        // An answer with no config object also falls back to the 1.0 parser.
        assertEquals(PHCLIPParser1_0.class, PHParserFactory.getParser(json("{}"), 13364).getClass());

        // Name, version, time zone and local time are carried over as given.
        assertEquals("PHBridgeConfiguration{name=Hall, softwareVersion=01012917, timeZone=Europe/Berlin, localTime=2015-03-01T08:15:00}",
                describe(parser.parseBridgeConfiguration(json("{config:{name:'Hall',swversion:'01012917',timezone:'Europe/Berlin',localtime:'2015-03-01T08:15:00'}}"))));
        // An answer that is itself the config object.
        assertEquals("PHBridgeConfiguration{timeZone=UTC, localTime=2015-03-01T07:15:00}",
                describe(parser.parseBridgeConfiguration(json("{timezone:'UTC',localtime:'2015-03-01T07:15:00'}"))));
    }

    @Test
    public void schedulesGetTheirTargetSceneOrStateAndTimes() throws Exception {
        // Time forms: W with a day set then T and a time, an absolute date-time, R with a count
        // and a PT period, R alone, and a bare PT period, each optionally followed by A and a
        // random window.
        List<?> schedules = parser.parseSchedules(json("{schedules:{"
                + "'1':{name:'Wake',created:'2015-02-20T18:00:00',command:{address:'/api/k/groups/4/action',method:'PUT',body:{scene:'s1'}},localtime:'W124/T07:00:00A00:15:00'},"
                + "'2':{name:'Porch',command:{address:'/api/k/lights/3/state',method:'PUT',body:{on:true,bri:200}},time:'2015-03-02T19:30:00A01:30:15'},"
                + "'3':{name:'Blink',time:'R05/PT00:20:00'},"
                + "'4':{name:'Loop',time:'R/PT00:00:30A00:00:10'},"
                + "'5':{name:'Nap',localtime:'PT00:10:00'}}}"));
        // Worked values: A00:15:00 gives randomTime 900 and A01:30:15 gives 3600 + 1800 + 15 =
        // 5415; R05/PT00:20:00 gives interval 5 and timer 1200; R without a count gives -1; the W
        // time lands on 1970-01-01 with the day set kept as 124. A group address with a scene body
        // yields group and scene ids, a light address with a state body yields a light id and
        // state.
        assertEquals("[PHSchedule{name=Wake, identifier=1, groupIdentifier=4, sceneIdentifier=s1, created=2015-02-20T18:00:00, localTime=true, recurringDays=124, date=1970-01-01T07:00:00, randomTime=900}, "
                + "PHSchedule{name=Porch, identifier=2, lightIdentifier=3, lightState=PHLightState{on=true, brightness=200}, date=2015-03-02T19:30:00, randomTime=5415}, "
                + "PHSchedule{name=Blink, identifier=3, recurringTimerInterval=5, timer=1200}, "
                + "PHSchedule{name=Loop, identifier=4, recurringTimerInterval=-1, randomTime=10, timer=30}, "
                + "PHSchedule{name=Nap, identifier=5, localTime=true, timer=600}]", describeAll(schedules));
    }

    @Test
    public void eachRejectedScheduleFormNullsTheResultWithItsMessage() throws Exception {
        String time = "JSON contains invalid data for time";
        // Rejected forms: a missing name, a command without body and method, times or random
        // windows missing seconds, a three-digit repeat count, and hours, minutes or seconds out
        // of range in a period or random window.
        String[][] cases = {
                {"{command:{address:'/api/k/lights/1/state',method:'PUT',body:{on:true}}}", "JSON is missing key: name"},
                {"{name:'a',command:{address:'/api/k/lights/1/state'}}", "JSON is missing key : command(body,method)."},
                {"{name:'a',time:'W124/T07:00'}", time},
                {"{name:'a',time:'R100/PT00:10:00'}", time},
                {"{name:'a',time:'PT00:10'}", time},
                {"{name:'a',time:'PT00:10:00A00:10'}", time},
                {"{name:'a',time:'PT00:10:00A25:61:61'}", time},
                {"{name:'a',time:'PT25:61:61'}", time}};
        for (String[] c : cases) {
            PHCLIPParser1_1 fresh = PHCLIPParser1_1.getInstance(PHParserFactory.LOCAL_KEY);
            // Entry 1 is valid, so a null result shows that one bad entry discards the whole list.
            assertNull(c[0], fresh.parseSchedules(json("{schedules:{'1':{name:'ok'},'2':" + c[0] + "}}")));
            // Read right after the parse on the same instance, so it holds the message this case
            // produced.
            assertEquals(c[0], c[1], fresh.errorMassage);
        }
    }

    @Test
    public void scenesCheckIdentifierAndNameAndMapTheActiveState() throws Exception {
        // active true and false map to the active and inactive states and a missing flag to
        // unknown; the entry with no lights key is left out of the list instead of nulling it.
        assertEquals("[PHScene{sceneIdentifier=on, name=A, activeState=SCENE_STATE_ACTIVE, lightIdentifiers=[1, 2]}, "
                + "PHScene{sceneIdentifier=off, name=B, activeState=SCENE_STATE_INACTIVE, lightIdentifiers=[3]}, "
                + "PHScene{sceneIdentifier=0123456789abcdef, name=C, activeState=SCENE_STATE_UNKNOWN, lightIdentifiers=[]}]",
                describeAll(parser.parseScene(json("{scenes:{on:{name:'A',lights:['1','2'],active:true},off:{name:'B',lights:['3'],active:false},"
                        + "'0123456789abcdef':{name:'C',lights:[]},nolights:{name:'D'}}}"))));
        // An empty identifier and a 17-character one are rejected while the 16-character one above
        // passes; a missing name is rejected too.
        String[][] cases = {
                {"{'':{name:'A',lights:[]}}", "JSON contains invalid scene identifier"},
                {"{'0123456789abcdefg':{name:'A',lights:[]}}", "JSON contains invalid scene identifier"},
                {"{a:{lights:['1']}}", "JSON is missing key: name"}};
        for (String[] c : cases) {
            PHCLIPParser1_1 fresh = PHCLIPParser1_1.getInstance(PHParserFactory.LOCAL_KEY);
            assertNull(c[0], fresh.parseScene(json("{scenes:" + c[0] + "}")));
            assertEquals(c[0], c[1], fresh.errorMassage);
        }
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    private static String describeAll(List<?> items) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Object item : items) {
            // A separator goes before every item but the first; an empty list gives "[]".
            text.append(text.length() == 0 ? "" : ", ").append(describe(item));
        }
        return "[" + text + "]";
    }
}
