// Server replacement, shop area: sticker pack inventory, a billing stand-in answering unpaid, download links, pack files.
package air.mobi.xy3d.comics.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import air.mobi.xy3d.comics.server.Accounts.Account;
import air.mobi.xy3d.comics.server.ComicsServer.Handler;
import air.mobi.xy3d.comics.server.ComicsServer.Reply;
import air.mobi.xy3d.comics.server.ComicsServer.Request;

/**
 * The packs are read from stubs/server/data/shop: inventory.json (the items, in catalogue order), each item's icon,
 * thumbnail and "<id>_v<version>.zip", served where the app fetches them (downPath + "/" + SHOP_FOLDER + "/").
 * The inventory comes in pages of {@link #PAGE_SIZE}, hot items (top 1) first; past the last page "data" is null.
 * There is no billing here: every purchase is answered unpaid, and a download link is refused, unless the item is in
 * {@link #paid} for that user.
 */
public final class ShopApi {
    public static final String FOLDER = ComicsServer.POSTER + "shop/";
    public static final int PAGE_SIZE = 4;
    static final File DATA = new File("stubs/server/data/shop");

    /** the items, in catalogue order */
    public static final List<JSONObject> items = new ArrayList<JSONObject>();
    /** "<account id>/<item id>" of the items paid for; only tests fill it */
    public static final Set<String> paid = ConcurrentHashMap.newKeySet();
    /** file name -> the number of times it was downloaded */
    public static final Map<String, Integer> downloads = new ConcurrentHashMap<String, Integer>();

    private ShopApi() {
    }

    public static void install(ComicsServer server) {
        items.clear();
        paid.clear();
        downloads.clear();
        try {
            load(server);
        } catch (Exception e) {
            throw new IllegalStateException("shop files under " + DATA.getAbsolutePath(), e);
        }
        server.on(ComicsServer.SHOP + "get_inventory.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return result(Accounts.ILLEGAL_REQUEST);
                }
                int page;
                try {
                    page = Integer.parseInt(request.params.get("page"));
                } catch (NumberFormatException e) {
                    return result(Accounts.ILLEGAL_PARAMETER);
                }
                String type = request.params.get("item_type");
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (int top = 1; top >= 0; top--) {
                    for (JSONObject item : items) {
                        if ((item.optInt("top") == 1) == (top == 1) && item.getString("type").equals(type)) {
                            list.add(item);
                        }
                    }
                }
                int from = page * PAGE_SIZE;
                if (page < 0 || from >= list.size()) {
                    return Reply.json(new JSONObject().put("result", Accounts.OK).put("data", JSONObject.NULL));
                }
                JSONArray data = new JSONArray();
                for (JSONObject item : list.subList(from, Math.min(from + PAGE_SIZE, list.size()))) {
                    data.put(new JSONObject(item.toString()).put("filename", JSONObject.NULL)
                            .put("purchased", isPaid(me, item.getInt("item_id")) ? 1 : 0));
                }
                return Reply.json(new JSONObject().put("result", Accounts.OK).put("data", data));
            }
        });
        server.on(ComicsServer.SHOP + "purchase_item.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return result(Accounts.ILLEGAL_REQUEST);
                }
                JSONObject item = find(request.params.get("item_id"));
                if (item == null) {
                    return result(Accounts.ILLEGAL_PARAMETER);
                }
                return Reply.json(new JSONObject().put("result", Accounts.OK).put("data",
                        new JSONObject().put("purchased", isPaid(me, item.getInt("item_id")) ? 1 : 0)));
            }
        });
        server.on(ComicsServer.SHOP + "download_item.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return result(Accounts.ILLEGAL_REQUEST);
                }
                JSONObject item = find(request.params.get("item_id"));
                if (item == null || !isPaid(me, item.getInt("item_id"))) {
                    return result(Accounts.ILLEGAL_PARAMETER);
                }
                String filename = item.getInt("item_id") + "_v" + item.getInt("version") + ".zip";
                return Reply.json(new JSONObject().put("result", Accounts.OK)
                        .put("data", new JSONObject().put("filename", filename)));
            }
        });
    }

    private static void load(ComicsServer server) throws Exception {
        JSONArray list = new JSONArray(new String(Files.readAllBytes(new File(DATA, "inventory.json").toPath()),
                StandardCharsets.UTF_8));
        for (int i = 0; i < list.length(); i++) {
            items.add(list.getJSONObject(i));
        }
        File[] files = DATA.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            final String name = file.getName();
            if (name.endsWith(".json")) {
                continue;
            }
            final byte[] bytes = Files.readAllBytes(file.toPath());
            final String type = name.endsWith(".png") ? "image/png" : "application/zip";
            server.on(FOLDER + name, new Handler() {
                @Override
                public Reply handle(Request request) {
                    Integer count = downloads.get(name);
                    downloads.put(name, count == null ? 1 : count + 1);
                    return new Reply(200, type, bytes);
                }
            });
        }
    }

    private static boolean isPaid(Account me, int itemId) {
        return paid.contains(me.id + "/" + itemId);
    }

    private static JSONObject find(String itemId) {
        for (JSONObject item : items) {
            if (String.valueOf(item.optInt("item_id")).equals(itemId)) {
                return item;
            }
        }
        return null;
    }

    private static Reply result(int code) throws Exception {
        return Reply.json(new JSONObject().put("result", code));
    }
}
