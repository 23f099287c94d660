/*
 * Endpoints of achievements and recordings: poster covers (PosterActivity) and the pictures
 * under /files/posters/. Its data live here, under the Store's lock like every endpoint's.
 */
package com.zalnera.stub;

import com.zalnera.stub.StubServer.ApiError;
import com.zalnera.stub.StubServer.Req;

import static com.zalnera.stub.StubServer.map;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.*;

import javax.imageio.ImageIO;

final class Records {
    /** Poster covers: pid -> {colour of the picture, colour of its bottom-right corner} (RGB). */
    final Map<String, int[]> covers = new LinkedHashMap<>(Map.of("1", new int[]{0x3366CC, 0xE91E63}));
    private final StubServer server;

    private Records(StubServer server) {
        this.server = server;
        covers.put("2", new int[]{0xFFF4EC, 0x5CBC7D});
    }

    static void install(StubServer s, Store store) {
        Records r = new Records(s);
        s.api("poster_cover_list", r::posterCoverList);
        s.files("posters", r::posterFile);
    }

    /** user_id, access_token, type. data = [{pid, cover (URL of the picture)}]. */
    Object posterCoverList(Req r) throws ApiError {
        r.user();
        List<Object> out = new ArrayList<>();
        for (String pid : covers.keySet()) out.add(map("pid", pid, "cover", server.rootUrl() + "files/posters/" + pid + ".png"));
        return out;
    }

    /** "PID.png": a 120x160 picture in the cover's colour whose bottom-right 20x20 has the corner colour. */
    byte[] posterFile(String name) {
        int[] c = covers.get(name.replace(".png", ""));
        if (c == null) return null;
        BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 120; x++) for (int y = 0; y < 160; y++) img.setRGB(x, y, x >= 100 && y >= 140 ? c[1] : c[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
