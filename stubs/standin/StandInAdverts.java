/*
 * Stand-in for the advert server (ADM domain), which no run can reach: its app CGI app.aspx, which
 * answers an advert slot ("mid") with the slot's adverts. The lists come from the "adverts"
 * section of stubs/standin/data.json; the pictures are the image server's (img/).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import standin.StandInServer.Call;
import standin.StandInServer.Reply;

/**
 * The advert server part. app.aspx?mid=&lt;slot&gt;&amp;contenttype=json answers
 * {"Lid","LogUrl","Width","Height","Ads":[{"Aid","AdType","MaterialPath","MaterialTime",...}]}; a
 * slot the data does not name gets no adverts. A MaterialPath of the data is taken relative to the
 * request's directory, so the picture is served by this server whatever the ADM domain's prefix.
 * Each request is kept as a report of kind "Advert".
 */
final class StandInAdverts {

    private final StandInServer server;

    StandInAdverts(StandInServer server) {
        this.server = server;
    }

    Reply answer(Call call) {
        server.report("Advert", call);
        String dir = call.base + call.path.substring(1, call.path.lastIndexOf('/') + 1);
        JsonObject slots = server.data.section("adverts").getAsJsonObject("slots");
        JsonObject slot = slots == null ? null : slots.getAsJsonObject(call.param("mid"));
        JsonObject out = new JsonObject();
        JsonArray ads = new JsonArray();
        if (slot != null) {
            out.addProperty("Lid", StandInData.num(slot, "Lid", 0));
            out.addProperty("LogUrl", dir + "AdLog");
            out.addProperty("Width", StandInData.num(slot, "Width", 0));
            out.addProperty("Height", StandInData.num(slot, "Height", 0));
            for (JsonElement e : slot.getAsJsonArray("Ads")) {
                JsonObject ad = e.getAsJsonObject().deepCopy();
                ad.addProperty("MaterialPath", dir + StandInData.str(ad, "MaterialPath"));
                ads.add(ad);
            }
        }
        out.add("Ads", ads);
        return Reply.json(out);
    }
}
