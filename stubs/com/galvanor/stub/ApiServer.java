/*
 * Each request to handle, which is synchronized so the loaded data, stored searches and check-in
 * counts change one request at a time, merges the query string and any POST body into one map.
 * Image paths and /auth/login are answered before any other check. Other paths must start with
 * /api/v2/ and, when a client_id is sent, carry a valid signature before route picks an answer by
 * path. Most answers find their area through area, then filter the businesses, people and places
 * loaded in the constructor, which gives every business and person the city_id of its
 * neighborhood. A first search stores its sorted primary listings under a new search_id, so a
 * later request naming that id pages the same list, and an exception thrown while answering
 * becomes a 500 whose body is the exception's text.
 */
package com.galvanor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in of the web API that the app and the library call: a small HTTP server on this machine
 * (the JDK's server) that answers the API's paths from the data in api-data.json. It checks the
 * clients' signature, searches, filters, sorts and pages its businesses, computes distances, and
 * keeps the events, exceptions, messages and usage reports it receives so a run can see them. At
 * /auth/login it stands in for the sign-in service: each visit hands out a new token. It also
 * serves the people listings of the data file.
 */
public class ApiServer implements HttpHandler
{
    public static final int PORT = 8089;
    public static final String BASE_URL = "http://localhost:" + PORT + "/api/v2/";

    /** The parameters the clients sign, in the order they are signed. */
    private static final String[] SIGNED_KEYS = { "category_id", "client_id", "device_id", "firstname", "key", "lastname", "lat", "license_id",
            "location_id", "lon", "name", "nonce", "page", "phone", "sort", "street", "version", "where" };
    private static final String[] EVENT_TYPES = { "imp", "click", "call", "map", "desc", "review", "sms", "checkin", "arrival" };
    private static final double DEFAULT_DISTANCE = 25.0;
    private static final int DEFAULT_PAGE_SIZE = 20;

    private static ApiServer sInstance;

    private final JSONObject mData;
    private final Map<String, JSONObject> mPlaces = new LinkedHashMap<String, JSONObject>();
    private final Map<String, List<JSONObject>> mSearches = new HashMap<String, List<JSONObject>>();
    private final Map<String, Integer> mSearchPageSizes = new HashMap<String, Integer>();

    /** What the server received, newest last. */
    public final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> exceptions = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> messages = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<String> usageReports = Collections.synchronizedList(new ArrayList<String>());
    /** The sign-in tokens the server handed out; a check-in needs one of them. */
    public final List<String> tokens = Collections.synchronizedList(new ArrayList<String>());

    private ApiServer() throws IOException, JSONException
    {
        mData = new JSONObject(read(ApiServer.class.getResourceAsStream("api-data.json")));
        JSONArray cities = mData.getJSONArray("cities");
        for (int i = 0; i < cities.length(); i++)
        {
            JSONObject city = cities.getJSONObject(i);
            mPlaces.put(city.getString("id"), place(city.getString("id"), city.getString("name"), city.getString("name"),
                    city.getString("state"), city.getDouble("lat"), city.getDouble("lon"), "CITY"));
        }
        JSONArray hoods = mData.getJSONArray("neighborhoods");
        for (int i = 0; i < hoods.length(); i++)
        {
            JSONObject hood = hoods.getJSONObject(i);
            JSONObject city = mPlaces.get(hood.getString("city"));
            mPlaces.put(hood.getString("id"), place(hood.getString("id"), hood.getString("name"), city.getString("name"),
                    city.getString("state"), hood.getDouble("lat"), hood.getDouble("lon"), "NEIGHBORHOOD").put("city_id", city.getString("id")));
        }
        for (String kind : new String[] { "businesses", "people" })
        {
            JSONArray all = mData.getJSONArray(kind);
            for (int i = 0; i < all.length(); i++)
            {
                JSONObject one = all.getJSONObject(i);
                one.put("city_id", mPlaces.get(one.getString("hood")).getString("city_id"));
            }
        }
    }

    /**
     * Starts the server on its port once; later calls return the running one.
     */
    public static synchronized ApiServer start()
    {
        if (sInstance == null)
        {
            try
            {
                ApiServer server = new ApiServer();
                HttpServer http = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
                http.createContext("/", server);
                http.start();
                sInstance = server;
            }
            catch (Exception e)
            {
                throw new IllegalStateException("stand-in API server did not start", e);
            }
        }
        return sInstance;
    }

    private static byte[] readBytes(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, length);
        }
        in.close();
        return out.toByteArray();
    }

    private static String read(InputStream in) throws IOException
    {
        return new String(readBytes(in), "UTF-8");
    }

    private static JSONObject place(String id, String name, String city, String state, double lat, double lon, String type)
            throws JSONException
    {
        JSONObject geo = new JSONObject().put("latitude", lat).put("longitude", lon);
        return new JSONObject().put("id", id).put("name", name).put("city", city).put("state", state).put("geo_location", geo)
                .put("location_type", type);
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException
    {
        int status = 200;
        String body;
        try
        {
            Map<String, String> q = new HashMap<String, String>();
            parse(exchange.getRequestURI().getRawQuery(), q);
            if ("POST".equals(exchange.getRequestMethod()))
            {
                parse(read(exchange.getRequestBody()), q);
            }
            String path = exchange.getRequestURI().getPath();
            byte[] image = image(path);
            if (image != null)
            {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, image.length);
                exchange.getResponseBody().write(image);
                exchange.close();
                return;
            }
            if (path.equals("/auth/login"))
            {
                // the sign-in page: a new token as its whole body, at the URL that names mobile_login_token
                body = java.util.UUID.randomUUID().toString();
                tokens.add(body);
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, body.length());
                exchange.getResponseBody().write(body.getBytes("UTF-8"));
                exchange.close();
                return;
            }
            if (!path.startsWith("/api/v2/"))
            {
                status = 404;
                body = "not found";
            }
            else if (!signatureValid(q))
            {
                status = 401;
                body = error("invalid signature").toString();
            }
            else
            {
                JSONObject answer = route(path.substring("/api/v2/".length()), q);
                status = answer == null ? 404 : 200;
                body = answer == null ? "not found" : answer.toString();
            }
        }
        catch (Exception e)
        {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * The images the data names: a city's splash image, /splash/{city}_{portrait|landscape}.jpg
     * for the cities of the config's splash_screen_geodata, and the pictures under /images/.
     */
    private byte[] image(String path) throws Exception
    {
        String file = null;
        if (path.matches("/splash/[a-z]+_(portrait|landscape)\\.jpg"))
        {
            JSONArray cities = mData.getJSONObject("config").getJSONArray("splash_screen_geodata");
            for (int i = 0; i < cities.length(); i++)
            {
                if (path.startsWith("/splash/" + cities.getJSONObject(i).getString("name") + "_"))
                {
                    file = "images/splash_" + path.substring(path.indexOf('_') + 1, path.length() - 4) + ".png";
                }
            }
        }
        else if (path.matches("/images/[a-z0-9_]+\\.png"))
        {
            file = path.substring(1);
        }
        InputStream in = file == null ? null : ApiServer.class.getResourceAsStream(file);
        return in == null ? null : readBytes(in);
    }

    private static void parse(String encoded, Map<String, String> into) throws IOException
    {
        if (encoded == null || encoded.length() == 0)
        {
            return;
        }
        for (String pair : encoded.split("&"))
        {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /**
     * A request with a client id must carry the MD5 of its signed parameters, each as key=value in
     * the order of SIGNED_KEYS, followed by the client's secret.
     */
    private boolean signatureValid(Map<String, String> q) throws Exception
    {
        String client = q.get("client_id");
        if (client == null)
        {
            return true;
        }
        String secret = mData.getJSONObject("clients").optString(client, null);
        if (secret == null || q.get("secret") == null)
        {
            return false;
        }
        StringBuilder digest = new StringBuilder();
        for (String key : SIGNED_KEYS)
        {
            if (q.containsKey(key))
            {
                digest.append(key).append('=').append(q.get(key));
            }
        }
        digest.append(secret);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(digest.toString().getBytes("UTF-8")))
        {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equals(q.get("secret"));
    }

    private static JSONObject success() throws JSONException
    {
        return new JSONObject().put("result", new JSONObject().put("type", "success"));
    }

    private static JSONObject error(String code) throws JSONException
    {
        return new JSONObject().put("result", new JSONObject().put("type", "error").put("code", code));
    }

    private JSONObject route(String path, Map<String, String> q) throws Exception
    {
        if (q.containsKey("usage"))
        {
            usageReports.add(q.get("usage"));
        }
        String[] parts = path.split("/");
        if (path.matches("clients/[^/]+/config/"))
        {
            return success().put("response", mData.getJSONObject("config"));
        }
        if (path.equals("clients/exception"))
        {
            exceptions.add(q);
            return success();
        }
        if (path.equals("clients/message"))
        {
            messages.add(q);
            return success();
        }
        if (path.equals("events/new/"))
        {
            events.add(q);
            return success();
        }
        if (path.equals("business/listings/"))
        {
            return searchListings(q);
        }
        if (path.matches("business/listings/[^/]+/"))
        {
            JSONObject business = business(parts[2]);
            return business == null ? error("no listing") : success().put("search_id", "")
                    .put("response", new JSONObject().put("primary", new JSONObject().put("listings", new JSONArray().put(listing(business, q)))));
        }
        if (path.matches("location_services/location_by_provider/[^/]+/[^/]+/"))
        {
            JSONObject business = business(parts[3]);
            if (business == null || !"galvanor".equals(parts[2]))
            {
                return error("no listing");
            }
            JSONObject answer = listing(business, q);
            answer.put("result", success().get("result"));
            return answer;
        }
        if (path.matches("menus/[^/]+/"))
        {
            JSONObject business = business(parts[1]);
            return business == null || !business.has("menus") ? null : new JSONObject().put("menus", business.getJSONArray("menus"));
        }
        if (path.equals("location_services/all/trending/"))
        {
            return trending(q);
        }
        if (path.equals("location_services/checkin/"))
        {
            return checkin(q);
        }
        if (path.equals("neighborhoods/"))
        {
            return neighborhoods(q);
        }
        if (path.equals("business/chains/"))
        {
            return chains(q);
        }
        if (path.equals("business/chains/store_locator/"))
        {
            return storeLocator(q);
        }
        if (path.equals("business/categories/store_locator/"))
        {
            return success().put("categories", mData.getJSONObject("config").getJSONArray("store_locator_categories"));
        }
        if (path.startsWith("listings/"))
        {
            return people(path, q);
        }
        if (path.startsWith("license/"))
        {
            // The licence server refuses every request.
            return error("license refused");
        }
        return null;
    }

    // ---------------------------------------------------------------- people

    /**
     * The people listings: by name, by last and first name, by phone, by street and place, near a
     * point, one by id; the premium check (which numbers premium data covers) and the premium
     * purchase, which is always refused.
     */
    private JSONObject people(String path, Map<String, String> q) throws JSONException
    {
        String[] parts = path.split("/");
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray all = mData.getJSONArray("people");
        if (path.startsWith("listings/premium/purchase/"))
        {
            return error("purchase refused");
        }
        if (path.equals("listings/premium/check/"))
        {
            for (int i = 0; i < all.length(); i++)
            {
                JSONArray premium = all.getJSONObject(i).optJSONArray("premium_phones");
                if (premium != null && premium.toString().contains("\"" + digits(q.get("phone")) + "\""))
                {
                    JSONArray phones = new JSONArray().put(new JSONObject().put("phone_type", "cell").put("phone_number", digits(q.get("phone"))));
                    found.add(new JSONObject().put("provider", "premium").put("type", "person").put("phones", phones));
                }
            }
            return found.isEmpty() ? error("no listings") : success().put("listings", new JSONArray(found));
        }
        if (path.equals("listings/nearby/"))
        {
            final double lat = Double.parseDouble(q.get("lat"));
            final double lon = Double.parseDouble(q.get("lon"));
            double radius = q.containsKey("radius") ? Double.parseDouble(q.get("radius")) : 1.0;
            for (int i = 0; i < all.length(); i++)
            {
                JSONObject person = all.getJSONObject(i);
                if (miles(lat, lon, person.getDouble("lat"), person.getDouble("lon")) <= radius)
                {
                    found.add(person);
                }
            }
            Collections.sort(found, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b)
                {
                    return Double.compare(miles(lat, lon, a.optDouble("lat"), a.optDouble("lon")), miles(lat, lon, b.optDouble("lat"), b.optDouble("lon")));
                }
            });
            return peoplePage(found, q);
        }
        if (parts.length == 2)
        {
            for (int i = 0; i < all.length(); i++)
            {
                if (all.getJSONObject(i).getString("uid").equals(parts[1]))
                {
                    found.add(all.getJSONObject(i));
                }
            }
            return peoplePage(found, q);
        }
        String name = q.get("name");
        String last = q.get("lastname");
        String phone = q.get("phone");
        String street = q.get("street");
        if (name == null && last == null && q.get("firstname") == null && phone == null && street == null)
        {
            JSONObject answer = error("Missing Input");
            answer.getJSONObject("result").put("message", "a name, a phone number or a street is needed");
            return answer;
        }
        if (name != null && name.trim().length() < 2)
        {
            return error("name too short");
        }
        if (name == null && phone == null && street == null && last == null)
        {
            return error("missing lastname");
        }
        if (phone != null && digits(phone).length() != 10)
        {
            return error("invalid phone");
        }
        JSONObject place = null;
        if (q.containsKey("where"))
        {
            Map<String, Object> area = area(q);
            if (area.containsKey("error"))
            {
                return areaError(area);
            }
            place = (JSONObject) area.get("place");
        }
        for (int i = 0; i < all.length(); i++)
        {
            JSONObject person = all.getJSONObject(i);
            String full = (person.getString("first") + " " + person.getString("last")).toLowerCase();
            boolean match = (place == null || inPlace(person, place))
                    && (name == null || full.contains(name.trim().toLowerCase()))
                    && (last == null || person.getString("last").equalsIgnoreCase(last))
                    && (q.get("firstname") == null || person.getString("first").toLowerCase().startsWith(q.get("firstname").toLowerCase()))
                    && (phone == null || person.getString("phone").equals(digits(phone)))
                    && (street == null || person.getString("street").toLowerCase().contains(street.toLowerCase()));
            if (match)
            {
                found.add(person);
            }
        }
        return peoplePage(found, q);
    }

    private static String digits(String phone)
    {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    /** One page of people listings, as Listing reads them, or "no listings". */
    private JSONObject peoplePage(List<JSONObject> found, Map<String, String> q) throws JSONException
    {
        if (found.isEmpty())
        {
            return error("no listings");
        }
        int size = q.containsKey("page_size") ? Integer.parseInt(q.get("page_size")) : DEFAULT_PAGE_SIZE;
        int from = Math.min((Math.max(1, q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1) - 1) * size, found.size());
        JSONArray listings = new JSONArray();
        for (JSONObject p : found.subList(from, Math.min(from + size, found.size())))
        {
            JSONObject hood = mPlaces.get(p.getString("hood"));
            JSONObject person = new JSONObject().put("first_name", p.getString("first")).put("last_name", p.getString("last")).put("rank", "primary");
            listings.put(new JSONObject().put("uid", p.getString("uid")).put("type", "person").put("provider", "standard")
                    .put("displayname", p.getString("first") + " " + p.getString("last")).put("street", p.getString("street"))
                    .put("city", hood.getString("city")).put("state", hood.getString("state")).put("zip", p.getString("zip")).put("country", "US")
                    .put("geo_location", new JSONObject().put("latitude", p.getDouble("lat")).put("longitude", p.getDouble("lon")))
                    .put("phones", new JSONArray().put(new JSONObject().put("phone_type", "home").put("phone_number", p.getString("phone"))))
                    .put("people", new JSONArray().put(person)));
        }
        return success().put("total", found.size()).put("listings", listings);
    }

    // ---------------------------------------------------------------- places

    /**
     * Finds the places a "where" names: "Renton", "Renton, WA", "Kennydale" or "Kennydale,
     * Renton".
     */
    private List<JSONObject> placesNamed(String where) throws JSONException
    {
        String[] parts = where.split(",");
        String name = parts[0].trim();
        String qualifier = parts.length > 1 ? parts[1].trim() : null;
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject place : mPlaces.values())
        {
            if (place.getString("name").equalsIgnoreCase(name)
                    && (qualifier == null || qualifier.equalsIgnoreCase(place.getString("state"))
                            || qualifier.equalsIgnoreCase(place.getString("city"))))
            {
                found.add(place);
            }
        }
        return found;
    }

    private static double lat(JSONObject place) throws JSONException
    {
        return place.getJSONObject("geo_location").getDouble("latitude");
    }

    private static double lon(JSONObject place) throws JSONException
    {
        return place.getJSONObject("geo_location").getDouble("longitude");
    }

    /** The great-circle distance in miles. */
    private static double miles(double lat1, double lon1, double lat2, double lon2)
    {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static boolean inPlace(JSONObject business, JSONObject place) throws JSONException
    {
        String id = place.getString("id");
        return id.equals(business.getString("hood")) || id.equals(place.optString("city_id", "-"))
                || id.equals(business.optString("city_id"));
    }

    /**
     * The area a request asks for: a neighborhood id, a location id, a "where" or lat/lon. The
     * answer holds "place" or "center" and "radius", or "error" (with "suggestions").
     */
    private Map<String, Object> area(Map<String, String> q) throws JSONException
    {
        Map<String, Object> area = new HashMap<String, Object>();
        JSONObject place = null;
        if (q.containsKey("neighborhood_id"))
        {
            place = mPlaces.get(q.get("neighborhood_id"));
        }
        else if (q.containsKey("location_id"))
        {
            place = mPlaces.get(q.get("location_id"));
        }
        else if (q.containsKey("where"))
        {
            List<JSONObject> named = placesNamed(q.get("where"));
            if (named.size() > 1)
            {
                area.put("error", "ambiguous location");
                area.put("suggestions", named);
                return area;
            }
            place = named.isEmpty() ? null : named.get(0);
        }
        if (place == null && (q.containsKey("neighborhood_id") || q.containsKey("location_id") || q.containsKey("where")))
        {
            area.put("error", "unknown location");
            return area;
        }
        if (place != null)
        {
            area.put("place", place);
        }
        if (q.containsKey("lat") && q.containsKey("lon"))
        {
            area.put("center", new double[] { Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")) });
            String radius = q.containsKey("dist") ? q.get("dist") : q.get("radius");
            area.put("radius", radius == null ? DEFAULT_DISTANCE : Double.parseDouble(radius));
        }
        else if (place != null)
        {
            area.put("center", new double[] { lat(place), lon(place) });
        }
        return area;
    }

    private List<JSONObject> businessesIn(Map<String, Object> area) throws JSONException
    {
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONObject place = (JSONObject) area.get("place");
        double[] center = (double[]) area.get("center");
        JSONArray all = mData.getJSONArray("businesses");
        for (int i = 0; i < all.length(); i++)
        {
            JSONObject business = all.getJSONObject(i);
            boolean inside = place != null ? inPlace(business, place)
                    : miles(center[0], center[1], business.getDouble("lat"), business.getDouble("lon")) <= (Double) area.get("radius");
            if (inside)
            {
                found.add(business);
            }
        }
        return found;
    }

    private JSONObject areaError(Map<String, Object> area) throws JSONException
    {
        JSONObject answer = error((String) area.get("error"));
        @SuppressWarnings("unchecked")
        List<JSONObject> suggestions = (List<JSONObject>) area.get("suggestions");
        if (suggestions != null)
        {
            answer.put("location_suggestions", new JSONArray(suggestions));
        }
        return answer;
    }

    // ---------------------------------------------------------------- businesses

    private JSONObject business(String uid) throws JSONException
    {
        JSONArray all = mData.getJSONArray("businesses");
        for (int i = 0; i < all.length(); i++)
        {
            if (all.getJSONObject(i).getString("uid").equals(uid))
            {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** The listing as the API describes a business, with its distance from the request's lat/lon or place. */
    private JSONObject listing(JSONObject b, Map<String, String> q) throws JSONException
    {
        JSONObject hood = mPlaces.get(b.getString("hood"));
        String uid = b.getString("uid");
        JSONObject listing = new JSONObject().put("uid", uid).put("business_name", b.getString("business_name"))
                .put("address", b.getString("address")).put("city", hood.getString("city")).put("state", hood.getString("state"))
                .put("zip", b.getString("zip")).put("tagline", b.optString("tagline"))
                .put("geo_location", new JSONObject().put("latitude", b.getDouble("lat")).put("longitude", b.getDouble("lon")))
                .put("category", new JSONObject().put("id", b.getString("cat")).put("name", mData.getJSONObject("categories").getString(b.getString("cat"))))
                .put("neighborhoods", new JSONArray().put(hood)).put("provider", "galvanor").put("is_premium", b.optBoolean("premium"))
                .put("event_package", new JSONObject().put("listing_id", uid).put("provider", "galvanor"))
                .put("event_types", new JSONArray(java.util.Arrays.asList(EVENT_TYPES)));
        JSONArray phones = b.getJSONArray("phones");
        JSONArray phoneArray = new JSONArray();
        for (int i = 0; i < phones.length(); i++)
        {
            phoneArray.put(new JSONObject().put("phone_type", i == 0 ? "PRIMARY" : "OTHER").put("phone_number", phones.getString(i)));
        }
        listing.put("phones", phoneArray);
        for (String key : new String[] { "hours", "payment_types", "description", "editorial", "attribution", "chain_id" })
        {
            listing.putOpt(key, b.opt(key.equals("chain_id") ? "chain" : key));
        }
        if (b.has("website"))
        {
            listing.put("website_url", new JSONArray().put(new JSONObject().put("href", b.getString("website")).put("name", "website")));
        }
        if (b.has("photo"))
        {
            listing.put("photos", new JSONArray().put(new JSONObject().put("full_image", new JSONObject().put("href", b.getString("photo")))));
        }
        if (b.has("menus"))
        {
            listing.put("menus", new JSONArray().put(new JSONObject().put("type", "menu").put("href", BASE_URL + "menus/" + uid + "/")));
        }
        JSONArray reviews = b.optJSONArray("reviews");
        if (reviews != null)
        {
            JSONArray reviewArray = new JSONArray();
            double sum = 0;
            for (int i = 0; i < reviews.length(); i++)
            {
                JSONObject r = reviews.getJSONObject(i);
                sum += r.getInt("rating");
                reviewArray.put(new JSONObject().put("rating", r.getInt("rating")).put("title", r.getString("title"))
                        .put("text_excerpt", r.getString("text")).put("user_name", r.getString("user")).put("date", r.getString("date")));
            }
            listing.put("review_summary", new JSONObject().put("avg_rating", sum / reviews.length()).put("review_count", reviews.length())
                    .put("reviews", reviewArray));
        }
        JSONArray comments = b.optJSONArray("comments");
        JSONArray commentArray = new JSONArray();
        for (int i = 0; comments != null && i < comments.length(); i++)
        {
            commentArray.put(comment(b, comments.getJSONObject(i), i));
        }
        listing.put("comments", commentArray);
        listing.put("statistics", new JSONObject().put("checkin_count", b.optInt("checkins")).put("herenow_count", b.optInt("herenow"))
                .put("comment_count", commentArray.length()).put("user_count", b.optInt("checkins")).put("friend_count", 0));
        // from the request's lat/lon or searched place; a request with neither, from the listing's neighborhood
        double[] from = (double[]) area(q).get("center");
        if (from == null)
        {
            from = new double[] { lat(hood), lon(hood) };
        }
        listing.put("distance", Math.round(miles(from[0], from[1], b.getDouble("lat"), b.getDouble("lon")) * 100) / 100.0);
        return listing;
    }

    private static JSONObject comment(JSONObject business, JSONObject c, int index) throws JSONException
    {
        String user = c.getString("user");
        return new JSONObject().put("text", c.getString("text")).put("provider", "galvanor")
                .put("provider_id", business.getString("uid") + "-c" + index).put("created_at", 1.35e9 + index)
                .put("user", new JSONObject().put("name", user).put("username", user.toLowerCase().replace(' ', '_'))
                        .put("image_url", "http://localhost:" + PORT + "/images/avatar.png"));
    }

    private static boolean matches(JSONObject b, String key, String categoryName) throws JSONException
    {
        String k = key.toLowerCase();
        return b.getString("business_name").toLowerCase().contains(k) || categoryName.toLowerCase().contains(k)
                || b.optString("tagline").toLowerCase().contains(k);
    }

    private JSONObject searchListings(Map<String, String> q) throws Exception
    {
        String searchId = q.get("search_id");
        if (searchId != null && mSearches.containsKey(searchId))
        {
            return page(searchId, mSearches.get(searchId), new ArrayList<JSONObject>(), q, mSearchPageSizes.get(searchId));
        }
        String key = q.get("key");
        String categories = q.get("category_id");
        String chain = q.get("chain_id");
        boolean located = q.containsKey("neighborhood_id") || q.containsKey("location_id") || q.containsKey("where")
                || (q.containsKey("lat") && q.containsKey("lon"));
        if ((key == null && categories == null && chain == null) || !located)
        {
            return error("insufficient parameters");
        }
        Map<String, Object> area = area(q);
        if (area.containsKey("error"))
        {
            return areaError(area);
        }
        List<JSONObject> premium = new ArrayList<JSONObject>();
        List<JSONObject> primary = new ArrayList<JSONObject>();
        for (JSONObject b : businessesIn(area))
        {
            String categoryName = mData.getJSONObject("categories").getString(b.getString("cat"));
            if ((key == null || matches(b, key, categoryName))
                    && (categories == null || ("," + categories + ",").contains("," + b.getString("cat") + ","))
                    && (chain == null || chain.equals(b.optString("chain"))))
            {
                JSONObject listing = listing(b, q);
                if (key != null)
                {
                    // relevance: a match in the name before one in the category or tagline
                    listing.put("_relevance", b.getString("business_name").toLowerCase().contains(key.toLowerCase()) ? 0 : 1);
                }
                (b.optBoolean("premium") ? premium : primary).add(listing);
            }
        }
        sort(primary, q.get("sort"));
        sort(premium, "d");
        searchId = "s" + (mSearches.size() + 1);
        int pageSize = q.containsKey("page_size") ? Integer.parseInt(q.get("page_size")) : DEFAULT_PAGE_SIZE;
        mSearches.put(searchId, primary);
        mSearchPageSizes.put(searchId, pageSize);
        return page(searchId, primary, premium, q, pageSize);
    }

    private static void sort(List<JSONObject> listings, final String sort)
    {
        Collections.sort(listings, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b)
            {
                int byDistance = Double.compare(a.optDouble("distance"), b.optDouble("distance"));
                if ("n".equals(sort))
                {
                    int byName = a.optString("business_name").compareToIgnoreCase(b.optString("business_name"));
                    return byName != 0 ? byName : byDistance;
                }
                if ("r".equals(sort))
                {
                    int byRelevance = a.optInt("_relevance") - b.optInt("_relevance");
                    return byRelevance != 0 ? byRelevance : byDistance;
                }
                return byDistance;
            }
        });
    }

    /**
     * One page of a search; premium listings come with the first page only.
     */
    private JSONObject page(String searchId, List<JSONObject> primary, List<JSONObject> premium, Map<String, String> q, int pageSize)
            throws JSONException
    {
        int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
        int from = Math.min((page - 1) * pageSize, primary.size());
        JSONArray listings = new JSONArray();
        TreeMap<String, JSONObject> related = new TreeMap<String, JSONObject>();
        for (JSONObject listing : primary.subList(from, Math.min(from + pageSize, primary.size())))
        {
            listings.put(listing);
        }
        for (List<JSONObject> part : java.util.Arrays.asList(primary, premium))
        {
            for (JSONObject listing : part)
            {
                related.put(listing.getJSONObject("category").getString("id"), listing.getJSONObject("category"));
            }
        }
        JSONObject response = new JSONObject().put("premium", new JSONArray(premium)).put("primary",
                new JSONObject().put("total_num_results", primary.size() + premium.size()).put("listings", listings)
                        .put("related_categories", new JSONArray(related.values())));
        return success().put("search_id", searchId).put("response", response);
    }

    // ---------------------------------------------------------------- location services

    private JSONObject trending(Map<String, String> q) throws JSONException
    {
        if (!q.containsKey("lat") || !q.containsKey("lon"))
        {
            return error("insufficient parameters");
        }
        List<JSONObject> hot = new ArrayList<JSONObject>();
        JSONArray tips = new JSONArray();
        for (JSONObject b : businessesIn(area(q)))
        {
            if (b.optInt("checkins") > 0)
            {
                JSONObject spot = listing(b, q);
                spot.remove("comments");
                hot.add(spot);
            }
            JSONArray comments = b.optJSONArray("comments");
            if (comments != null && comments.length() > 0)
            {
                JSONObject place = listing(b, q);
                place.remove("comments");
                tips.put(new JSONObject().put("location", place).put("comment", comment(b, comments.getJSONObject(0), 0)));
            }
        }
        Collections.sort(hot, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b)
            {
                return b.optJSONObject("statistics").optInt("checkin_count") - a.optJSONObject("statistics").optInt("checkin_count");
            }
        });
        return success().put("response", new JSONObject().put("locations", new JSONArray(hot)).put("comments", tips));
    }

    private JSONObject checkin(Map<String, String> q) throws JSONException
    {
        JSONObject b = business(String.valueOf(q.get("id")));
        if (!tokens.contains(q.get("authentication_token")))
        {
            return error("Unauthorized Access");
        }
        if (b == null)
        {
            return error("no listing");
        }
        b.put("checkins", b.optInt("checkins") + 1).put("herenow", b.optInt("herenow") + 1);
        return success().put("provider", "galvanor").put("provider_id", b.getString("uid") + "-k" + b.getInt("checkins"))
                .put("created_at", System.currentTimeMillis() / 1000.0).put("user", new JSONObject().put("name", "You"));
    }

    private JSONObject neighborhoods(Map<String, String> q) throws JSONException
    {
        List<JSONObject> hoods = new ArrayList<JSONObject>();
        if (q.containsKey("where"))
        {
            Map<String, Object> area = area(q);
            if (area.containsKey("error"))
            {
                return areaError(area);
            }
            JSONObject place = (JSONObject) area.get("place");
            String cityId = place.optString("city_id", place.getString("id"));
            for (JSONObject candidate : mPlaces.values())
            {
                if (cityId.equals(candidate.optString("city_id")))
                {
                    hoods.add(candidate);
                }
            }
        }
        else if (q.containsKey("lat") && q.containsKey("lon"))
        {
            final double lat = Double.parseDouble(q.get("lat"));
            final double lon = Double.parseDouble(q.get("lon"));
            for (JSONObject candidate : mPlaces.values())
            {
                if (candidate.has("city_id") && miles(lat, lon, lat(candidate), lon(candidate)) <= 1)
                {
                    hoods.add(candidate);
                }
            }
            Collections.sort(hoods, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b)
                {
                    try
                    {
                        return Double.compare(miles(lat, lon, lat(a), lon(a)), miles(lat, lon, lat(b), lon(b)));
                    }
                    catch (JSONException e)
                    {
                        throw new IllegalStateException(e);
                    }
                }
            });
        }
        else
        {
            return error("insufficient parameters");
        }
        return success().put("location_count", hoods.size()).put("locations", new JSONArray(hoods));
    }

    /** The chains among the businesses, each with its count and its listing nearest to the center. */
    private JSONArray chainsOf(List<JSONObject> businesses, Map<String, String> q) throws JSONException
    {
        Map<String, JSONObject> chains = new TreeMap<String, JSONObject>();
        for (JSONObject b : businesses)
        {
            String id = b.optString("chain", null);
            if (id == null)
            {
                continue;
            }
            JSONObject listing = listing(b, q);
            JSONObject chain = chains.get(id);
            if (chain == null)
            {
                JSONObject info = mData.getJSONObject("chains").getJSONObject(id);
                chain = new JSONObject().put("id", id).put("name", info.getString("name")).put("pin_url", info.getString("pin_url"))
                        .put("logo_url", info.getString("logo_url")).put("count", 0).put("nearest_listing", listing);
                chains.put(id, chain);
            }
            chain.put("count", chain.getInt("count") + 1);
            if (listing.getDouble("distance") < chain.getJSONObject("nearest_listing").getDouble("distance"))
            {
                chain.put("nearest_listing", listing);
            }
        }
        return new JSONArray(chains.values());
    }

    private JSONObject chains(Map<String, String> q) throws JSONException
    {
        Map<String, Object> area = area(q);
        if (area.containsKey("error"))
        {
            return areaError(area);
        }
        if (!area.containsKey("center") || (!q.containsKey("chain_id") && !q.containsKey("category_id")))
        {
            return error("insufficient parameters");
        }
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject b : businessesIn(area))
        {
            if (b.optString("chain").equals(q.containsKey("chain_id") ? q.get("chain_id") : b.optString("chain"))
                    && (!q.containsKey("category_id") || ("," + q.get("category_id") + ",").contains("," + b.getString("cat") + ",")))
            {
                found.add(b);
            }
        }
        return success().put("chains", chainsOf(found, q));
    }

    private JSONObject storeLocator(Map<String, String> q) throws JSONException
    {
        if (!q.containsKey("lat") || !q.containsKey("lon"))
        {
            return error("insufficient parameters");
        }
        Map<String, Object> area = area(q);
        List<JSONObject> near = businessesIn(area);
        JSONObject answer = success();
        double[] center = (double[]) area.get("center");
        double best = Double.MAX_VALUE;
        for (JSONObject place : mPlaces.values())
        {
            double distance = miles(center[0], center[1], lat(place), lon(place));
            if (place.has("city_id") && distance < best)
            {
                best = distance;
                answer.put("nearest_neighborhood", place);
            }
        }
        JSONArray entries = new JSONArray();
        JSONArray categories = mData.getJSONObject("config").getJSONArray("store_locator_categories");
        for (int i = 0; i < categories.length(); i++)
        {
            List<JSONObject> inCategory = new ArrayList<JSONObject>();
            for (JSONObject b : near)
            {
                if (b.getString("cat").equals(categories.getJSONObject(i).getString("id")))
                {
                    inCategory.add(b);
                }
            }
            JSONArray chains = chainsOf(inCategory, q);
            if (chains.length() > 0)
            {
                entries.put(new JSONObject().put("category", categories.getJSONObject(i)).put("chains", chains));
            }
        }
        return answer.put("entries", entries);
    }
}
