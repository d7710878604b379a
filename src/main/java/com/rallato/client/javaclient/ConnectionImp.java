/*
 * Turns each data operation into one request for the server and maps the reply back to a Java
 * value. Most methods check their arguments, then build a List<Object> in a fixed order: the
 * command word, the boxed table id from getTableId, a key or first argument, then an optional
 * nested list of values and an optional nested list of index strings. That list goes to an
 * inherited exchange method whose reply comes back as a string array, boolean, long or double.
 * Bulk helpers such as mset, mget, mdel, hmget and pexs loop over the single-key methods, so each
 * key costs its own round trip. getchg keeps per-table-and-key stamps in a map held by the
 * connector, and eval and evalSha compare the CRC16 slots of their keys before sending anything.
 */
package com.rallato.client.javaclient;

import com.rallato.client.javaclient.util.CRC16;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Redis-Like 数据库的数据操作基本实现
 */
public class ConnectionImp extends ConnectionCore {
    /**
     * Holds, per table id and key, the change stamp that getchg last received. It is the
     * connector's, so the connections of one client share it and other clients keep their own.
     */
    private final ConcurrentHashMap<String, Long> LAST_VALUES_DATE;

    public ConnectionImp(Client connector, PooledClient pool) {
        super(connector, pool);
        // The field is given the connector's own map object, not a new one. A put made through any
        // connection built on that connector is therefore visible to the others.
        LAST_VALUES_DATE = connector.LastValuesDate;
    }

    @Override
    public boolean heartbeat() {
        try {
            // Only a first reply element exactly equal to hb counts as healthy. Any other first
            // element, null included, gives false. An IOException is also turned into false, so a
            // broken link and a wrong answer look the same to the caller.
            return "hb".equals(this.exchangeCmd("heartbeat")[0]);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean truncate(int... tbs) {
        try {
            // With a null or empty array, only the table this connection is bound to is cleared,
            // using getTableId. Otherwise only the listed ids are sent as decimal strings after
            // the command word. For example, truncate(2, 5) sends truncate, 2, 5, and the current
            // table is not added unless it is in the list.
            if (tbs == null || tbs.length == 0) {
                return "ok".equals(this.exchangeCmd("truncate", Integer.toString(this.getTableId()))[0]);
            } else {
                String[] stbs = new String[tbs.length + 1];
                stbs[0] = "truncate";
                for (int i = 0; i < tbs.length; ++i) {
                    stbs[i + 1] = Integer.toString(tbs[i]);
                }
                // Success in either branch depends only on the first reply element being ok. An
                // IOException from either branch becomes false instead of reaching the caller.
                return "ok".equals(this.exchangeCmd(stbs)[0]);
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A reply other than "ok" gives ProcessException, and an IOException reaches the caller.
     */
    @Override
    public void truncateAll() throws IOException {
        String[] res = this.exchangeCmd("truncateAll");
        if (!"ok".equals(res[0])) {
            // The reply elements are joined with single spaces to form the message, so a reply of
            // [err, busy] gives the text err busy.
            throw new ProcessException(String.join(" ", res));
        }
    }

    @Override
    public String type(String key) throws IOException {
        // A null key is answered here with none and no request is sent, whereas most methods below
        // throw an IOException for a null key.
        if (key == null) {
            return "none";
        }
        // This is the basic message layout used by most methods here: the command word, then the
        // table id as a boxed number rather than a string, then the key. Only the first element of
        // the string reply is returned.
        List<Object> data = new ArrayList<Object>();
        data.add("type");
        data.add(this.getTableId());
        data.add(key);
        return exchangeDataString(data)[0];
    }

    @Override
    public boolean set(String key, String value, String... idx) throws IOException {
        // Delegates with nx and xx false and px 0. The full overload treats px 0 as no expiry, so
        // only the value goes in the value list.
        return this.set(key, value, false, false, 0, idx);
    }

    @Override
    public boolean set(String key, String value, boolean nx, boolean xx, long px, String... idx) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        if (value == null) {
            throw new IOException("null value");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("set");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(value);
        // nx takes priority: when nx and xx are both true, only NX is sent. For example, set("k",
        // "v", true, true, 500) sends the value list [v, NX, PX, 500].
        if (nx) {
            values.add("NX");
        } else if (xx) {
            values.add("XX");
        }
        // A px of zero or below leaves out the PX pair entirely, so no non-positive expiry is ever
        // put on the wire by this method.
        if (px > 0) {
            values.add("PX");
            values.add(Long.toString(px));
        }
        // The value and its option words travel together as one nested list in the fourth position
        // of the message.
        data.add(values);
        // The index list becomes a fifth element only when at least one index string is given.
        // With none, the message stays at four elements, so this method never sends an empty index
        // list.
        if (idx != null && idx.length > 0) {
            List<String> idxes = new ArrayList<String>();
            for (String idx1 : idx) {
                idxes.add(idx1);
            }
            data.add(idxes);
        }
        return exchangeDataBoolean(data);
    }

    @Override
    public Boolean[] mset(String[] keys, String[] values, String[]... idxs) throws IOException {
        // Each key is written by its own set call, so there is one round trip per key and no
        // all-or-nothing behaviour. If key 2 of 3 throws, key 1 stays written and the exception
        // escapes without returning any partial result array.
        if (keys == null || keys.length == 0) {
            throw new IOException("null keys");
        }
        if (values == null || values.length != keys.length) {
            throw new IOException("invalid value");
        }
        Boolean[] ret = new Boolean[keys.length];
        for (int i = 0; i < keys.length; ++i) {
            // Index lists are matched to keys by position. A null or shorter idxs leaves the
            // remaining keys without indexes; for example, three keys with an idxs of length 1
            // give an index list only to key 0.
            String[] idx = idxs != null && idxs.length > i ? idxs[i] : null;
            ret[i] = this.set(keys[i], values[i], idx);
        }
        return ret;
    }

    @Override
    public boolean setnx(String key, String value, String... idx) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        if (value == null) {
            throw new IOException("null value");
        }

        // Uses the same layout as set but adds no option words. Any conditional behaviour rests on
        // the setnx command word, since no NX token is added to the value list.
        List<Object> data = new ArrayList<Object>();
        data.add("setnx");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(value);
        data.add(values);
        if (idx != null && idx.length > 0) {
            List<String> idxes = new ArrayList<String>();
            for (String idx1 : idx) {
                idxes.add(idx1);
            }
            data.add(idxes);
        }
        return exchangeDataBoolean(data);
    }

    @Override
    public String getset(String key, String value, String... idx) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        if (value == null) {
            throw new IOException("null value");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("getset");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(value);
        data.add(values);
        if (idx != null && idx.length > 0) {
            List<String> idxes = new ArrayList<String>();
            for (String idx1 : idx) {
                idxes.add(idx1);
            }
            data.add(idxes);
        }
        return exchangeDataString(data)[0];
    }

    @Override
    public long append(String key, String value, String... idx) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        if (value == null) {
            throw new IOException("null value");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("append");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(value);
        data.add(values);
        if (idx != null && idx.length > 0) {
            List<String> idxes = new ArrayList<String>();
            for (String idx1 : idx) {
                idxes.add(idx1);
            }
            data.add(idxes);
        }
        // Returns the server's numeric reply through exchangeDataLong, not a success flag as set
        // and setnx do.
        return exchangeDataLong(data);
    }

    @Override
    public boolean setex(String key, int expire, String value, String... idx) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        if (value == null) {
            throw new IOException("null value");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("setex");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // The expiry comes before the value in the list, the reverse of set's order; for example,
        // setex("k", 60, "v") sends [60, v]. The int goes through Long.toString, which prints the
        // same digits.
        values.add(Long.toString(expire));
        values.add(value);
        data.add(values);
        if (idx != null && idx.length > 0) {
            List<String> idxes = new ArrayList<String>();
            for (String idx1 : idx) {
                idxes.add(idx1);
            }
            data.add(idxes);
        }
        return exchangeDataBoolean(data);
    }

    @Override
    public boolean psetex(String key, long expire, String value, String... idx) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        if (value == null) {
            throw new IOException("null value");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("psetex");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // Uses the same [expire, value] order as setex but takes a long expiry and sends it
        // unchanged in decimal.
        values.add(Long.toString(expire));
        values.add(value);
        data.add(values);
        if (idx != null && idx.length > 0) {
            List<String> idxes = new ArrayList<String>();
            for (String idx1 : idx) {
                idxes.add(idx1);
            }
            data.add(idxes);
        }
        return exchangeDataBoolean(data);
    }

    @Override
    public boolean upd(String key, String value, String... idx) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        if (value == null) {
            throw new IOException("null value");
        }

        // Has the same shape as setnx under the upd command word: the key, a one-element value
        // list, an optional index list and a boolean reply.
        List<Object> data = new ArrayList<Object>();
        data.add("upd");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(value);
        data.add(values);
        if (idx != null && idx.length > 0) {
            List<String> idxes = new ArrayList<String>();
            for (String idx1 : idx) {
                idxes.add(idx1);
            }
            data.add(idxes);
        }
        return exchangeDataBoolean(data);
    }

    @Override
    public boolean del(String key) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("del");
        data.add(this.getTableId());
        data.add(key);
        return exchangeDataBoolean(data);
    }

    @Override
    public Boolean[] mdel(String... keys) throws IOException {
        // Sends one del request per key, in array order. A null element makes del throw after the
        // earlier keys are already deleted, and the results gathered so far are lost.
        if (keys == null || keys.length == 0) {
            throw new IOException("null key");
        }
        Boolean[] rets = new Boolean[keys.length];
        for (int i = 0; i < keys.length; ++i) {
            rets[i] = del(keys[i]);
        }
        return rets;
    }

    @Override
    public boolean dels(int idx, String v) throws IOException {
        // The index number becomes part of the command word rather than a separate argument. For
        // example, dels(2, "x") sends the word del2 with x in the third position.
        List<Object> data = new ArrayList<Object>();
        data.add("del" + idx);
        data.add(this.getTableId());
        data.add(v);
        return exchangeDataBoolean(data);
    }

    @Override
    public boolean dels(int idx1, String v1, int idx2, String v2) throws IOException {
        List<Object> data = new ArrayList<Object>();
        // For two indexes, dels(1, "a", 3, "b") sends del1&3, puts a in the key position and sends
        // [b] as the value list. Each value lines up with its index by position.
        data.add("del" + idx1 + "&" + idx2);
        data.add(this.getTableId());
        data.add(v1);
        List<String> values = new ArrayList<String>();
        values.add(v2);
        data.add(values);
        return exchangeDataBoolean(data);
    }

    @Override
    public boolean dels(int idx1, String v1, int idx2, String v2, int idx3, String v3) throws IOException {
        List<Object> data = new ArrayList<Object>();
        // For three indexes, the word lists all three joined by &. v1 takes the key position and
        // v2 and v3 go in the value list in that order, matching the order of the numbers in the
        // word.
        data.add("del" + idx1 + "&" + idx2 + "&" + idx3);
        data.add(this.getTableId());
        data.add(v1);
        List<String> values = new ArrayList<String>();
        values.add(v2);
        values.add(v3);
        data.add(values);
        return exchangeDataBoolean(data);
    }

    @Override
    public boolean exists(String key) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("exists");
        data.add(this.getTableId());
        data.add(key);
        return exchangeDataBoolean(data);
    }

    @Override
    public String get(String key) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("get");
        data.add(this.getTableId());
        data.add(key);
        return exchangeDataString(data)[0];
    }

    @Override
    public String getchg(String key) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        int table = this.getTableId();
        // Stamps are kept per table and key: table 3 with key user gives the map key 3:user. The
        // same key in two tables is therefore tracked separately, and the connections of one
        // connector share the stamp.
        String stampKey = table + ":" + key;
        Long updateTime = LAST_VALUES_DATE.get(stampKey);
        // 第一次此增的时候默认是0.
        if (updateTime == null) {
            updateTime = new Long(0);
            // The 0 is stored at once, so later calls keep sending 0 until a reply brings a real
            // stamp.
            LAST_VALUES_DATE.put(stampKey, updateTime);
        }

        List<Object> data = new ArrayList<Object>();
        data.add("getchg");
        data.add(table);
        data.add(key);
        List<String> values = new ArrayList<String>();
        // The last known stamp is the only value sent, as decimal text: [0] on first use, or
        // [1700] after a reply carried 1700.
        values.add(updateTime.toString());
        data.add(values);
        String[] retData = exchangeDataString(data);
        // A non-null first element is a new stamp. It is parsed and stored before anything is
        // returned, and the value is taken from the second element. For example, with 0 stored, a
        // reply of [1700, v] stores 1700 and returns v.
        if (retData[0] != null) {
            try {
                updateTime = Long.parseLong(retData[0]);
                LAST_VALUES_DATE.put(stampKey, updateTime);
                // A stamp of 0 or below is still stored but yields null, so the next call sends
                // that non-positive stamp back to the server.
                if (updateTime <= 0) {
                    return null;
                }
                return retData[1];
            } catch (Exception e) {
                // Two failures are caught here and rethrown wrapped in an IOException: a stamp
                // that is not a number (NumberFormatException) and a reply with no second element
                // (ArrayIndexOutOfBoundsException). The stamp was already stored only in the
                // second case, because parsing fails before the put.
                throw new IOException(e);
            }
        } else {
            // No new stamp came back. The result is null only when the stored stamp is exactly 0;
            // otherwise it is the empty string. For example, with 1700 stored, a reply of [null]
            // gives "", and a stored negative stamp also gives "".
            return updateTime == 0 ? null : "";
        }
    }

    @Override
    public String[] mget(String... keys) throws IOException {
        // Sends one get request per key, in order. A null element throws from get after the
        // earlier reads are done, and no partial array is returned.
        if (keys == null || keys.length == 0) {
            throw new IOException("null keys");
        }
        String[] rets = new String[keys.length];
        for (int i = 0; i < keys.length; ++i) {
            rets[i] = get(keys[i]);
        }
        return rets;
    }

    @Override
    public String substr(String key, int start, int end) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("substr");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // The int bounds are sent as decimal text through Long.toString, start before end.
        values.add(Long.toString(start));
        values.add(Long.toString(end));
        data.add(values);
        return exchangeDataString(data)[0];
    }

    @Override
    public String[] keys(String regex) throws IOException {
        if (regex == null) {
            throw new IOException("null regex");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("keys");
        data.add(this.getTableId());
        data.add(regex);
        // Unlike get, this returns the whole reply array rather than only its first element.
        return exchangeDataString(data);
    }

    @Override
    public String[] gets(int idx, String v) throws IOException {
        List<Object> data = new ArrayList<Object>();
        // The index number is added to the word: gets(1, "x") sends get1 with x in the key
        // position and no value list. The full reply array is returned.
        data.add("get" + idx);
        data.add(this.getTableId());
        data.add(v);
        return exchangeDataString(data);
    }

    @Override
    public String[] getKeys(int key, int idx, String v) throws IOException {
        List<Object> data = new ArrayList<Object>();
        // The word carries both numbers, the index first and the key number after the literal key:
        // getKeys(0, 2, "x") sends get2key0. No value list is added to the message.
        data.add("get" + idx + "key" + key);
        data.add(this.getTableId());
        data.add(v);
        List<String> values = new ArrayList<String>();
        return exchangeDataString(data);
    }

    @Override
    public String[] gets(int idx1, String v1, int idx2, String v2) throws IOException {
        List<Object> data = new ArrayList<Object>();
        // Two-index lookup: gets(1, "a", 2, "b") sends get1&2 with a in the key position and [b]
        // as the value list.
        data.add("get" + idx1 + "&" + idx2);
        data.add(this.getTableId());
        data.add(v1);
        List<String> values = new ArrayList<String>();
        values.add(v2);
        data.add(values);
        return exchangeDataString(data);
    }

    @Override
    public String[] getKeys(int key, int idx1, String v1, int idx2, String v2) throws IOException {
        List<Object> data = new ArrayList<Object>();
        // Joins the two index numbers with & and then appends key plus the key number. For
        // example, getKeys(0, 1, "a", 2, "b") sends get1&2key0 with a and then [b].
        data.add("get" + idx1 + "&" + idx2 + "key" + key);
        data.add(this.getTableId());
        data.add(v1);
        List<String> values = new ArrayList<String>();
        values.add(v2);
        data.add(values);
        return exchangeDataString(data);
    }

    @Override
    public String[] gets(int idx1, String v1, int idx2, String v2, int idx3, String v3) throws IOException {
        List<Object> data = new ArrayList<Object>();
        // Three-index lookup. The values follow the order of the indexes in the word: v1 in the
        // key position, then [v2, v3].
        data.add("get" + idx1 + "&" + idx2 + "&" + idx3);
        data.add(this.getTableId());
        data.add(v1);
        List<String> values = new ArrayList<String>();
        values.add(v2);
        values.add(v3);
        data.add(values);
        return exchangeDataString(data);
    }

    @Override
    public String[] getKeys(int key, int idx1, String v1, int idx2, String v2, int idx3, String v3) throws IOException {
        List<Object> data = new ArrayList<Object>();
        // The same as the three-index gets, with key and the key number added to the word, for
        // example get1&2&3key0.
        data.add("get" + idx1 + "&" + idx2 + "&" + idx3 + "key" + key);
        data.add(this.getTableId());
        data.add(v1);
        List<String> values = new ArrayList<String>();
        values.add(v2);
        values.add(v3);
        data.add(values);
        return exchangeDataString(data);
    }

    @Override
    public long strlen(String key) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("strlen");
        data.add(this.getTableId());
        data.add(key);
        return exchangeDataLong(data);
    }

    @Override
    public long pttl(String key) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("pttl");
        data.add(this.getTableId());
        data.add(key);
        return exchangeDataLong(data);
    }

    @Override
    public long ttl(String key) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("ttl");
        data.add(this.getTableId());
        data.add(key);
        return exchangeDataLong(data);
    }

    @Override
    public boolean expire(String key, int duration) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("expire");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // The duration goes as decimal text in a one-element value list. expire and expireat build
        // identical messages apart from the command word.
        values.add(Integer.toString(duration));
        data.add(values);
        return exchangeDataBoolean(data);
    }

    @Override
    public boolean expireat(String key, int duration) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("expireat");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(Integer.toString(duration));
        data.add(values);
        return exchangeDataBoolean(data);
    }

    @Override
    public boolean pexpire(String key, long duration) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("pexpire");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(Long.toString(duration));
        data.add(values);
        return exchangeDataBoolean(data);
    }

    @Override
    public boolean pexpireAt(String key, long duration) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        // The method name is pexpireAt, but the command word sent is the lower-case pexpireat. The
        // long argument is sent unchanged in decimal.
        data.add("pexpireat");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(Long.toString(duration));
        data.add(values);
        return exchangeDataBoolean(data);
    }

    @Override
    public boolean persist(String key) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("persist");
        data.add(this.getTableId());
        data.add(key);
        return exchangeDataBoolean(data);
    }

    @Override
    public boolean[] pexs(long duration, String... keys) throws IOException {
        // Applies the same duration to every key, one pexpire call per key. Results are primitive
        // booleans in key order, and a null key in the array throws after the earlier keys have
        // already been changed.
        if (keys == null || keys.length == 0) {
            throw new IOException("null key");
        }
        boolean[] rets = new boolean[keys.length];
        for (int i = 0; i < keys.length; ++i) {
            rets[i] = pexpire(keys[i], duration);
        }
        return rets;
    }

    @Override
    public long incr(String key) throws IOException {
        return this.incr(key, 1);
    }

    @Override
    public long incr(String key, int incr) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("incr");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // The step is sent as decimal text, so incr("n", -3) sends [-3]; the single-argument
        // overload sends [1]. The reply is read as a long.
        values.add(Integer.toString(incr));
        data.add(values);
        return exchangeDataLong(data);
    }

    @Override
    public String incrByFloat(String key, double incr) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("incrbyfloat");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // Double.toString formats the step, so 0.5 goes as 0.5 and 1 as 1.0. The result stays a
        // string, the first reply element, and is not parsed.
        values.add(Double.toString(incr));
        data.add(values);
        return exchangeDataString(data)[0];
    }

    @Override
    public long decr(String key) throws IOException {
        return decr(key, 1);
    }

    @Override
    public long decr(String key, int incr) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("decr");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // The step is sent as given under the decr word and is not negated here, so decr("n", 2)
        // sends [2]. The one-argument overload sends 1.
        values.add(Integer.toString(incr));
        data.add(values);
        return exchangeDataLong(data);
    }

    @Override
    public ScanResult scan(long cursor, String pattern, int count) throws IOException {
        List<Object> data = new ArrayList<Object>();
        data.add("scan");
        data.add(this.getTableId());
        List<String> values = new ArrayList<String>();
        // The cursor is always the first value. MATCH and the pattern follow only for a non-null
        // pattern, and COUNT only when count is above 0. For example, scan(0, "a*", 10) sends [0,
        // MATCH, a*, COUNT, 10], while scan(0, null, 0) sends just [0].
        values.add(Long.toString(cursor));
        if (pattern != null) {
            values.add("MATCH");
            values.add(pattern);
        }
        if (count > 0) {
            values.add("COUNT");
            values.add(Integer.toString(count));
        }
        data.add(values);
        return new ScanResult(exchangeDataString(data));
    }

    @Override
    public long lpush(String key, String subvalue, String... idx) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("lpush");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // Only the key is checked for null. The pushed element goes into the one-element list as
        // given, the optional index list follows, and the long reply is returned. The lpushx,
        // rpush and rpushx methods below use the same layout.
        values.add(subvalue);
        data.add(values);
        if (idx != null && idx.length > 0) {
            List<String> idxs = new ArrayList<String>();
            for (String ids : idx) {
                idxs.add(ids);
            }
            data.add(idxs);
        }
        return exchangeDataLong(data);
    }

    @Override
    public long lpushx(String key, String subvalue, String... idx) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("lpushx");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(subvalue);
        data.add(values);
        if (idx != null && idx.length > 0) {
            List<String> idxs = new ArrayList<String>();
            for (String ids : idx) {
                idxs.add(ids);
            }
            data.add(idxs);
        }
        return exchangeDataLong(data);
    }

    @Override
    public long rpush(String key, String subvalue, String... idx) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("rpush");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(subvalue);
        data.add(values);
        if (idx != null && idx.length > 0) {
            List<String> idxs = new ArrayList<String>();
            for (String ids : idx) {
                idxs.add(ids);
            }
            data.add(idxs);
        }
        return exchangeDataLong(data);
    }

    @Override
    public long rpushx(String key, String subvalue, String... idx) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("rpushx");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(subvalue);
        data.add(values);
        if (idx != null && idx.length > 0) {
            List<String> idxs = new ArrayList<String>();
            for (String ids : idx) {
                idxs.add(ids);
            }
            data.add(idxs);
        }
        return exchangeDataLong(data);
    }

    @Override
    public String lpop(String key) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("lpop");
        data.add(this.getTableId());
        data.add(key);
        return exchangeDataString(data)[0];
    }

    @Override
    public String rpop(String key) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("rpop");
        data.add(this.getTableId());
        data.add(key);
        return exchangeDataString(data)[0];
    }

    @Override
    public boolean ltrim(String key, int start, int stop) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("ltrim");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // start and stop are sent in that order as decimal strings, and the reply is read as a
        // boolean.
        values.add(Integer.toString(start));
        values.add(Integer.toString(stop));
        data.add(values);
        return exchangeDataBoolean(data);
    }

    @Override
    public boolean lset(String key, int idx, String subv) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("lset");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // The position comes first and the new element second in the value list, e.g. lset("l", 0,
        // "x") sends [0, x].
        values.add(Integer.toString(idx));
        values.add(subv);
        data.add(values);
        return exchangeDataBoolean(data);
    }

    @Override
    public String[] lrange(String key) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        // This overload sends no value list, so the message ends at the key. The ranged overload
        // below adds [begin, end].
        List<Object> data = new ArrayList<Object>();
        data.add("lrange");
        data.add(this.getTableId());
        data.add(key);
        return exchangeDataString(data);
    }

    @Override
    public String[] lrange(String key, int begin, int end) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("lrange");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(Integer.toString(begin));
        values.add(Integer.toString(end));
        data.add(values);
        return exchangeDataString(data);
    }

    @Override
    public long llen(String key) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        // The command word sent is lcount, not llen, and the reply is read as a long.
        data.add("lcount");
        data.add(this.getTableId());
        data.add(key);
        return exchangeDataLong(data);
    }

    @Override
    public long sadd(String key, String subvalue, String... idx) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("sadd");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(subvalue);
        data.add(values);
        if (idx != null && idx.length > 0) {
            List<String> idxs = new ArrayList<String>();
            for (String ids : idx) {
                idxs.add(ids);
            }
            data.add(idxs);
        }
        return exchangeDataLong(data);
    }

    @Override
    public long srem(String key, String subvalue) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("srem");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(subvalue);
        data.add(values);
        return exchangeDataLong(data);
    }

    @Override
    public String spop(String key) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("spop");
        data.add(this.getTableId());
        data.add(key);
        return exchangeDataString(data)[0];
    }

    @Override
    public String[] smembers(String key) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("smembers");
        data.add(this.getTableId());
        data.add(key);
        return exchangeDataString(data);
    }

    @Override
    public boolean sismember(String key, String subvalue) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("sismember");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(subvalue);
        data.add(values);
        // Membership comes from the numeric reply: any value above 0 gives true, and 0 or below
        // gives false.
        return exchangeDataLong(data) > 0;
    }

    @Override
    public long scard(String key) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("scard");
        data.add(this.getTableId());
        data.add(key);
        return exchangeDataLong(data);
    }

    @Override
    public String[] sdiff(String key1, String key2) throws IOException {
        if (key1 == null) {
            throw new IOException("null key1");
        }

        if (key2 == null) {
            throw new IOException("null key2");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("sdiff");
        data.add(this.getTableId());
        // key1 takes the key position and key2 goes in the value list, so the order matters:
        // sdiff(a, b) and sdiff(b, a) send different messages.
        data.add(key1);
        List<String> values = new ArrayList<String>();
        values.add(key2);
        data.add(values);
        return exchangeDataString(data);
    }

    @Override
    public String[] sdiff2(String key, String... values) throws IOException {
        if (key == null) {
            throw new IOException("null key1");
        }
        if (values == null) {
            throw new IOException("null key2");
        }
        // An empty values array returns an empty result without sending a request. A null array
        // throws before this point.
        if (values.length == 0) {
            return new String[0];
        }
        List<Object> data = new ArrayList<Object>();
        data.add("sdiff2");
        data.add(this.getTableId());
        data.add(key);
        List<String> value = new ArrayList<String>();
        for (String v : values) {
            value.add(v);
        }
        data.add(value);
        return exchangeDataString(data);
    }

    @Override
    public long sdiffStore(String desc, String key1, String key2, String... idx) throws IOException {
        if (desc == null) {
            throw new IOException("null desc");
        }
        if (key1 == null) {
            throw new IOException("null key1");
        }
        if (key2 == null) {
            throw new IOException("null key2");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("sdiffstore");
        data.add(this.getTableId());
        // The destination desc takes the key position, and both sources go in the value list as
        // [key1, key2]. Any index strings follow as a separate list, and the long reply is
        // returned.
        data.add(desc);
        List<String> values = new ArrayList<String>();
        values.add(key1);
        values.add(key2);
        data.add(values);
        if (idx != null && idx.length > 0) {
            List<String> idxs = new ArrayList<String>();
            for (String ids : idx) {
                idxs.add(ids);
            }
            data.add(idxs);
        }
        return exchangeDataLong(data);
    }

    @Override
    public String[] sinter(String key1, String key2) throws IOException {
        if (key1 == null) {
            throw new IOException("null key1");
        }
        if (key2 == null) {
            throw new IOException("null key2");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("sinter");
        data.add(this.getTableId());
        data.add(key1);
        List<String> values = new ArrayList<String>();
        values.add(key2);
        data.add(values);
        return exchangeDataString(data);
    }

    @Override
    public String[] sinter2(String key, String... values) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        if (values == null) {
            throw new IOException("null values");
        }
        // As in sdiff2, an empty values array returns an empty array without a request, and a null
        // one throws.
        if (values.length == 0) {
            return new String[0];
        }
        List<Object> data = new ArrayList<Object>();
        data.add("sinter2");
        data.add(this.getTableId());
        data.add(key);
        List<String> value = new ArrayList<String>();
        for (String v : values) {
            value.add(v);
        }
        data.add(value);
        return exchangeDataString(data);
    }

    @Override
    public long sinterStore(String desc, String key1, String key2, String... idx) throws IOException {
        if (desc == null) {
            throw new IOException("null desc");
        }
        if (key1 == null) {
            throw new IOException("null key1");
        }
        if (key2 == null) {
            throw new IOException("null key2");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("sinterstore");
        data.add(this.getTableId());
        data.add(desc);
        List<String> values = new ArrayList<String>();
        values.add(key1);
        values.add(key2);
        data.add(values);
        if (idx != null && idx.length > 0) {
            List<String> idxs = new ArrayList<String>();
            for (String ids : idx) {
                idxs.add(ids);
            }
            data.add(idxs);
        }
        return exchangeDataLong(data);
    }

    @Override
    public String[] sunion(String key1, String key2) throws IOException {
        if (key1 == null) {
            throw new IOException("null key1");
        }
        if (key2 == null) {
            throw new IOException("null key2");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("sunion");
        data.add(this.getTableId());
        data.add(key1);
        List<String> values = new ArrayList<String>();
        values.add(key2);
        data.add(values);
        return exchangeDataString(data);
    }

    /**
     * A null values array throws; an empty one still gives the members of key.
     */
    @Override
    public String[] sunion2(String key, String... values) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        if (values == null) {
            throw new IOException("null values");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("sunion2");
        data.add(this.getTableId());
        data.add(key);
        List<String> value = new ArrayList<String>();
        for (String v : values) {
            value.add(v);
        }
        data.add(value);
        return exchangeDataString(data);
    }

    @Override
    public long sunionStore(String desc, String key1, String key2, String... idx) throws IOException {
        if (desc == null) {
            throw new IOException("null desc");
        }
        if (key1 == null) {
            throw new IOException("null key1");
        }
        if (key2 == null) {
            throw new IOException("null key2");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("sunionstore");
        data.add(this.getTableId());
        data.add(desc);
        List<String> values = new ArrayList<String>();
        values.add(key1);
        values.add(key2);
        data.add(values);
        if (idx != null && idx.length > 0) {
            List<String> idxs = new ArrayList<String>();
            for (String ids : idx) {
                idxs.add(ids);
            }
            data.add(idxs);
        }
        return exchangeDataLong(data);
    }

    @Override
    public ScanResult sscan(String key, long cursor, String pattern, int count) throws IOException {
        List<Object> data = new ArrayList<Object>();
        data.add("sscan");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(Long.toString(cursor));
        // Uses the same cursor, MATCH and COUNT rules as scan, with the set key added in the third
        // position before the value list.
        if (pattern != null) {
            values.add("MATCH");
            values.add(pattern);
        }
        if (count > 0) {
            values.add("COUNT");
            values.add(Integer.toString(count));
        }
        data.add(values);
        return new ScanResult(exchangeDataString(data));
    }

    @Override
    public long hset(String key, String subk, String subv, String... idx) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        if (subk == null) {
            throw new IOException("null subk");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("hset");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // The field comes before the value, e.g. hset("h", "f", "1") sends [f, 1], followed by the
        // optional index list.
        values.add(subk);
        values.add(subv);
        data.add(values);
        if (idx != null && idx.length > 0) {
            List<String> idxs = new ArrayList<String>();
            for (String ids : idx) {
                idxs.add(ids);
            }
            data.add(idxs);
        }
        return exchangeDataLong(data);
    }

    @Override
    public long hsetnx(String key, String subk, String subv, String... idx) throws IOException {
        // A null key or a null subk both throw here, with the message null keys.
        if (key == null || subk == null) {
            throw new IOException("null keys");
        }
        if (subk == null) {
            throw new IOException("null subk");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("hsetnx");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(subk);
        values.add(subv);
        data.add(values);
        if (idx != null && idx.length > 0) {
            List<String> idxs = new ArrayList<String>();
            for (String ids : idx) {
                idxs.add(ids);
            }
            data.add(idxs);
        }
        return exchangeDataLong(data);
    }

    @Override
    public boolean hmset(String key, Map<String, String> kv, String... idx) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        if (kv == null) {
            throw new IOException("null subs");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("hmset");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // Entries are flattened as field, value, field, value in keySet iteration order. A map
        // iterated as a=1, b=2 sends [a, 1, b, 2]. An empty map sends an empty value list instead
        // of throwing.
        for (String k : kv.keySet()) {
            values.add(k);
            values.add(kv.get(k));
        }
        data.add(values);
        if (idx != null && idx.length > 0) {
            List<String> idxs = new ArrayList<String>();
            for (String ids : idx) {
                idxs.add(ids);
            }
            data.add(idxs);
        }
        return exchangeDataBoolean(data);
    }

    @Override
    public String hget(String key, String subk) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        if (subk == null) {
            throw new IOException("null subk");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("hget");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(subk);
        data.add(values);
        return exchangeDataString(data)[0];
    }

    @Override
    public String[] hmget(String key, String... subk) throws IOException {
        if (key == null || subk == null || subk.length == 0) {
            throw new IOException("null paraments");
        }

        String[] rets = new String[subk.length];
        // Sends one hget request per field, in order. A null field throws from hget after the
        // earlier fields have been read.
        for (int i = 0; i < subk.length; ++i) {
            rets[i] = hget(key, subk[i]);
        }
        return rets;
    }

    @Override
    public long hincr(String key, String subk, long incr) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        if (subk == null) {
            throw new IOException("null subk");
        }

        List<Object> data = new ArrayList<Object>();
        // The command word is hincrby. The field comes before the step, and the step is sent as
        // decimal text.
        data.add("hincrby");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(subk);
        values.add(Long.toString(incr));
        data.add(values);
        return exchangeDataLong(data);
    }

    @Override
    public double hincrByFloat(String key, String subk, double incr) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        if (subk == null) {
            throw new IOException("null subk");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("hincrbyfloat");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(subk);
        values.add(Double.toString(incr));
        data.add(values);
        // The first reply element is parsed with Double.parseDouble. A null element raises
        // NullPointerException and non-numeric text raises NumberFormatException; neither is
        // wrapped in an IOException.
        return Double.parseDouble(exchangeDataString(data)[0]);
    }

    @Override
    public String[] hgetAll(String key) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("hgetall");
        data.add(this.getTableId());
        data.add(key);
        return exchangeDataString(data);
    }

    @Override
    public String[] hkeys(String key) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("hkeys");
        data.add(this.getTableId());
        data.add(key);
        return exchangeDataString(data);
    }

    @Override
    public String[] hvals(String key) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("hvals");
        data.add(this.getTableId());
        data.add(key);
        return exchangeDataString(data);
    }

    @Override
    public long hlen(String key) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("hlen");
        data.add(this.getTableId());
        data.add(key);
        return exchangeDataLong(data);
    }

    @Override
    public boolean hexists(String key, String subk) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("hexists");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(subk);
        data.add(values);
        // Field presence is read from a count: above 0 means present.
        return exchangeDataLong(data) > 0;
    }

    @Override
    public boolean hdel(String key, String subk) throws IOException {
        // A null key and a null field both throw with the same message, null key. The result is
        // true when the returned count is above 0.
        if (key == null || subk == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("hdel");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(subk);
        data.add(values);
        return exchangeDataLong(data) > 0;
    }

    @Override
    public ScanResult hscan(String key, long cursor, String pattern, int count) throws IOException {
        List<Object> data = new ArrayList<Object>();
        data.add("hscan");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(Long.toString(cursor));
        if (pattern != null) {
            values.add("MATCH");
            values.add(pattern);
        }
        if (count > 0) {
            values.add("COUNT");
            values.add(Integer.toString(count));
        }
        data.add(values);
        return new ScanResult(exchangeDataString(data));
    }

    @Override
    public long zadd(String key, double score, String member, String... idx) throws IOException {
        if (key == null || member == null) {
            throw new IOException("null data");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("zadd");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // The score comes before the member, as Double.toString text, so zadd("z", 2, "m") sends
        // [2.0, m].
        values.add(Double.toString(score));
        values.add(member);
        data.add(values);
        if (idx != null && idx.length > 0) {
            List<String> idxs = new ArrayList<String>();
            for (String ids : idx) {
                idxs.add(ids);
            }
            data.add(idxs);
        }
        return exchangeDataLong(data);
    }

    @Override
    public long zadd(String key, Map<String, Double> scoreMembers, String... idx) throws IOException {
        if (key == null || scoreMembers == null || scoreMembers.size() == 0) {
            throw new IOException("null data");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("zadd");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // Each map entry adds a score, member pair in keySet order, so {m=1.5} sends [1.5, m]. A
        // null or empty map throws before this loop.
        for (String subk : scoreMembers.keySet()) {
            values.add(Double.toString(scoreMembers.get(subk)));
            values.add(subk);
        }
        data.add(values);
        if (idx != null && idx.length > 0) {
            List<String> idxs = new ArrayList<String>();
            for (String ids : idx) {
                idxs.add(ids);
            }
            data.add(idxs);
        }
        return exchangeDataLong(data);
    }

    @Override
    public double zincrby(String key, double incr, String member) throws IOException {
        if (key == null || member == null) {
            throw new IOException("null data");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("zincrby");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(Double.toString(incr));
        values.add(member);
        data.add(values);
        // The reply is read as a double through exchangeDataDouble, unlike hincrByFloat, which
        // parses the first string element itself.
        return exchangeDataDouble(data);
    }

    @Override
    public long zrem(String key, String... members) throws IOException {
        if (key == null || members == null || members.length == 0) {
            throw new IOException("null data");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("zrem");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // All members go in one value list, so a single request covers every member, and the long
        // reply is returned.
        for (String subk : members) {
            values.add(subk);
        }
        data.add(values);
        return exchangeDataLong(data);
    }

    @Override
    public long zremrangebylex(String key, String startMember, String stopMember) throws IOException {
        List<Object> data = new ArrayList<Object>();
        data.add("zremrangebylex");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // Neither bound is checked. Both are sent as given, start before stop.
        values.add(startMember);
        values.add(stopMember);
        data.add(values);
        return exchangeDataLong(data);
    }

    @Override
    public long zremrangebyrank(String key, int begin, int end) throws IOException {
        List<Object> data = new ArrayList<Object>();
        data.add("zremrangebyrank");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(Integer.toString(begin));
        values.add(Integer.toString(end));
        data.add(values);
        return exchangeDataLong(data);
    }

    @Override
    public long zremrangebyscore(String key, double min, double max) throws IOException {
        List<Object> data = new ArrayList<Object>();
        data.add("zremrangebyscore");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // Both bounds are formatted with Double.toString, min first, so 1 goes as 1.0.
        values.add(Double.toString(min));
        values.add(Double.toString(max));
        data.add(values);
        return exchangeDataLong(data);
    }

    @Override
    public long zcard(String key) throws IOException {
        List<Object> data = new ArrayList<Object>();
        data.add("zcard");
        data.add(this.getTableId());
        data.add(key);
        return exchangeDataLong(data);
    }

    @Override
    public long zcount(String key, double min, double max) throws IOException {
        List<Object> data = new ArrayList<Object>();
        data.add("zcount");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(Double.toString(min));
        values.add(Double.toString(max));
        data.add(values);
        return exchangeDataLong(data);
    }

    @Override
    public long zlexcount(String key, String min, String max) throws IOException {
        List<Object> data = new ArrayList<Object>();
        data.add("zlexcount");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(min);
        values.add(max);
        data.add(values);
        return exchangeDataLong(data);
    }

    @Override
    public String[] zrange(String key, int start, int stop, boolean withScore) throws IOException {
        List<Object> data = new ArrayList<Object>();
        data.add("zrange");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(Integer.toString(start));
        values.add(Integer.toString(stop));
        // WITHSCORES is added as a third value only when withScore is true.
        if (withScore) {
            values.add("WITHSCORES");
        }
        data.add(values);
        return exchangeDataString(data);
    }

    @Override
    public String[] zrangebylex(String key, String min, String max) throws IOException {
        List<Object> data = new ArrayList<Object>();
        data.add("zrangebylex");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(min);
        values.add(max);
        data.add(values);
        return exchangeDataString(data);
    }

    @Override
    public String[] zrangebyscore(String key, double min, double max, boolean withScore) throws IOException {
        List<Object> data = new ArrayList<Object>();
        data.add("zrangebyscore");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(Double.toString(min));
        values.add(Double.toString(max));
        if (withScore) {
            values.add("WITHSCORES");
        }
        data.add(values);
        return exchangeDataString(data);
    }

    @Override
    public String[] zrevrangebyscore(String key, double min, double max, boolean withScore) throws IOException {
        List<Object> data = new ArrayList<Object>();
        data.add("zrevrangebyscore");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // The bounds are sent min first and then max, the same order zrangebyscore uses.
        values.add(Double.toString(min));
        values.add(Double.toString(max));
        if (withScore) {
            values.add("WITHSCORES");
        }
        data.add(values);
        return exchangeDataString(data);
    }

    @Override
    public String[] zrevrange(String key, int start, int stop, boolean withScore) throws IOException {
        List<Object> data = new ArrayList<Object>();
        data.add("zrevrange");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(Integer.toString(start));
        values.add(Integer.toString(stop));
        if (withScore) {
            values.add("WITHSCORES");
        }
        data.add(values);
        return exchangeDataString(data);
    }

    @Override
    public long zrank(String key, String member) throws IOException {
        List<Object> data = new ArrayList<Object>();
        data.add("zrank");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(member);
        data.add(values);
        return exchangeDataLong(data);
    }

    @Override
    public long zrevrank(String key, String member) throws IOException {
        List<Object> data = new ArrayList<Object>();
        data.add("zrevrank");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(member);
        data.add(values);
        return exchangeDataLong(data);
    }

    @Override
    public double zscore(String key, String member) throws IOException {
        List<Object> data = new ArrayList<Object>();
        data.add("zscore");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(member);
        data.add(values);
        return exchangeDataDouble(data);
    }

    @Override
    public ScanResult zscan(String key, long cursor, String pattern, int count) throws IOException {
        List<Object> data = new ArrayList<Object>();
        data.add("zscan");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(Long.toString(cursor));
        if (pattern != null) {
            values.add("MATCH");
            values.add(pattern);
        }
        if (count > 0) {
            values.add("COUNT");
            values.add(Integer.toString(count));
        }
        data.add(values);
        return new ScanResult(exchangeDataString(data));
    }

    @Override
    public long zinterstore(String dstKey, String... sets) throws IOException {
        // A null destination or an empty source list returns 0 without a request instead of
        // throwing. The sources follow the destination directly, with no count in front.
        if (dstKey == null || sets == null || sets.length == 0) {
            return 0;
        }

        List<Object> data = new ArrayList<Object>();
        data.add("zinterstore");
        data.add(this.getTableId());
        data.add(dstKey);
        List<String> values = new ArrayList<String>();
        for (String set : sets) {
            values.add(set);
        }
        data.add(values);
        return exchangeDataLong(data);
    }

    @Override
    public long zunionstore(String dstKey, String... sets) throws IOException {
        if (dstKey == null || sets == null || sets.length == 0) {
            return 0;
        }

        List<Object> data = new ArrayList<Object>();
        data.add("zunionstore");
        data.add(this.getTableId());
        data.add(dstKey);
        List<String> values = new ArrayList<String>();
        // The number of sources goes first, so zunionstore("d", "s1", "s2") sends [2, s1, s2].
        values.add(Integer.toString(sets.length));
        for (String set : sets) {
            values.add(set);
        }
        data.add(values);
        return exchangeDataLong(data);
    }

    @Override
    public Boolean[] msetnx(String[] keys, String[] values, String[]... idxs) throws IOException {
        if (keys == null || keys.length == 0) {
            throw new IOException("null keys");
        }
        if (values == null || values.length != keys.length) {
            throw new IOException("invalid value");
        }
        Boolean[] ret = new Boolean[keys.length];
        for (int i = 0; i < keys.length; ++i) {
            // Index lists are matched to keys by position, as in mset. Each pair is one setnx
            // round trip, and earlier writes stay if a later one throws.
            String[] idx = idxs != null && idxs.length > i ? idxs[i] : null;
            ret[i] = this.setnx(keys[i], values[i], idx);
        }
        return ret;
    }

    @Override
    public long lrem(String key, long count, String value) throws IOException {
        if (key == null || value == null) {
            throw new IOException("null data");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("lrem");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // The count comes before the value, as decimal text, e.g. lrem("l", -2, "x") sends [-2,
        // x].
        values.add(Long.toString(count));
        values.add(value);
        data.add(values);
        return exchangeDataLong(data);
    }

    @Override
    public String lindex(String key, long index) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("lindex");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(Long.toString(index));
        data.add(values);
        return exchangeDataString(data)[0];
    }

    @Override
    public Long smove(String srckey, String dstkey, String member) throws IOException {
        if (srckey == null || dstkey == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("smove");
        data.add(this.getTableId());
        // The source key takes the key position, and the destination and member go in the list as
        // [dstkey, member]. The long reply is returned boxed as a Long.
        data.add(srckey);
        List<String> values = new ArrayList<String>();
        values.add(dstkey);
        values.add(member);
        data.add(values);
        return exchangeDataLong(data);
    }

    @Override
    public Long setrange(String key, long offset, String value) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("setrange");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.add(Long.toString(offset));
        values.add(value);
        data.add(values);
        return exchangeDataLong(data);
    }

    @Override
    public Long linsert(String key, ListPosition where, String pivot, String value) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("linsert");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // where is sent as String.valueOf(where), its toString text, followed by pivot and then
        // value.
        values.add(String.valueOf(where));
        values.add(pivot);
        values.add(value);
        data.add(values);
        return exchangeDataLong(data);
    }

    @Override
    public String rpoplpush(String srckey, String dstkey) throws IOException {
        if (srckey == null || dstkey == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("rpoplpush");
        data.add(this.getTableId());
        data.add(srckey);
        List<String> values = new ArrayList<String>();
        values.add(dstkey);
        data.add(values);
        return exchangeDataString(data)[0];
    }

    @Override
    public String[] sort(String key) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("sort");
        data.add(this.getTableId());
        data.add(key);
        return exchangeDataString(data);
    }

    @Override
    public String[] sort(String key, SortingParams sortingParams) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("sort");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // The words from sortingParams.getParams() are copied in order as the whole value list. A
        // null sortingParams throws NullPointerException before any request is made.
        values.addAll(sortingParams.getParams());
        data.add(values);
        return exchangeDataString(data);
    }

    @Override
    public String[] sort(String key, String dstkey) throws IOException {
        if (key == null || dstkey == null) {
            throw new IOException("null key");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("sort");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // STORE and the destination are the only two values in this overload, e.g. [STORE text,
        // dst].
        values.add(String.valueOf(Keyword.STORE));
        values.add(dstkey);
        data.add(values);
        return exchangeDataString(data);
    }

    @Override
    public String[] sort(String key, SortingParams sortingParams, String dstkey) throws IOException {
        if (key == null || dstkey == null) {
            throw new IOException("null key");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("sort");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        values.addAll(sortingParams.getParams());
        // The sorting parameters come first, and the STORE word and destination are appended after
        // them as the last two values.
        values.add(String.valueOf(Keyword.STORE));
        values.add(dstkey);
        data.add(values);
        return exchangeDataString(data);
    }

    @Override
    public String srandmember(String key) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }
        List<Object> data = new ArrayList<Object>();
        data.add("srandmember");
        data.add(this.getTableId());
        data.add(key);
        return exchangeDataString(data)[0];
    }

    @Override
    public String[] srandmember(String key, int count) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("srandmember");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // The count is sent through String.valueOf. This overload returns the whole reply array,
        // whereas the one-argument form returns only the first element.
        values.add(String.valueOf(count));
        data.add(values);
        return exchangeDataString(data);
    }

    @Override
    public long sadd(String key, String[] subvalues, String... idx) throws IOException {
        if (key == null) {
            throw new IOException("null key");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("sadd");
        data.add(this.getTableId());
        data.add(key);
        List<String> values = new ArrayList<String>();
        // All members go in one value list, so one request adds them all. A null subvalues array
        // makes Arrays.asList throw NullPointerException before any request.
        values.addAll(Arrays.asList(subvalues));
        data.add(values);
        if (idx != null && idx.length > 0) {
            List<String> idxs = new ArrayList<String>();
            for (String ids : idx) {
                idxs.add(ids);
            }
            data.add(idxs);
        }
        return exchangeDataLong(data);
    }

    @Override
    public String[] sdiff(String[] keys) throws IOException {
        if (keys == null || keys.length <= 0) {
            throw new IOException("null key");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("sdiff");
        data.add(this.getTableId());
        // keys[0] takes the key position and keys[1] onward go in the value list. A single key
        // sends an empty value list.
        data.add(keys[0]);
        List<String> values = new ArrayList<String>();
        for (int i = 1; i < keys.length; i++)
            values.add(keys[i]);
        data.add(values);

        return exchangeDataString(data);
    }

    @Override
    public String[] eval(String script, List<String> keys, List<String> values) throws IOException {
        // all keys of one script must map to the same cluster slot
        if (keys != null && keys.size() > 1) {
            // The first key's slot is the reference, and each later key is compared with it. The
            // first mismatch throws before anything is sent, while zero or one key skips the
            // check.
            int slot = CRC16.getSlot(keys.get(0));
            for (int i = 1; i < keys.size(); ++i) {
                if (slot != CRC16.getSlot(keys.get(i))) {
                    throw new IOException("Cross Slot Error");
                }
            }
        }

        List<Object> data = new ArrayList<Object>();
        data.add("eval");
        data.add(this.getTableId());
        data.add(script);
        List<Object> value = new ArrayList<Object>();
        // The value list starts with the key count as a boxed Integer, then the keys, then the
        // plain arguments. Keys [a, b] with values [x] give [2, a, b, x], and null keys with [x]
        // give [0, x].
        if (keys == null) {
            value.add(0);
        } else {
            value.add(keys.size());
        }
        if (keys != null && keys.size() > 0) {
            value.addAll(keys);
        }
        if (values != null && values.size() > 0) {
            value.addAll(values);
        }
        data.add(value);

        return exchangeDataString(data);
    }

    @Override
    public String[] evalSha(String sha, List<String> keys, List<String> values) throws IOException {
        // all keys of one script must map to the same cluster slot
        if (keys != null && keys.size() > 1) {
            // Uses the same slot check and value layout as eval, but sends a script digest under
            // the evalsha command word.
            int slot = CRC16.getSlot(keys.get(0));
            for (int i = 1; i < keys.size(); ++i) {
                if (slot != CRC16.getSlot(keys.get(i))) {
                    throw new IOException("Cross Slot Error");
                }
            }
        }

        List<Object> data = new ArrayList<Object>();
        data.add("evalsha");
        data.add(this.getTableId());
        data.add(sha);
        List<Object> value = new ArrayList<Object>();
        if (keys == null) {
            value.add(0);
        } else {
            value.add(keys.size());
        }
        if (keys != null && keys.size() > 0) {
            value.addAll(keys);
        }
        if (values != null && values.size() > 0) {
            value.addAll(values);
        }
        data.add(value);

        return exchangeDataString(data);
    }

    @Override
    public boolean[] scriptExists(String... sha) throws IOException {
        if (sha == null || sha.length <= 0) {
            throw new IOException("null sha");
        }

        List<Object> data = new ArrayList<Object>();
        data.add("script");
        data.add(this.getTableId());
        // The subcommand exists takes the key position after the table id, and all the digests go
        // in one value list.
        data.add("exists");
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < sha.length; i++) {
            values.add(sha[i]);
        }
        data.add(values);

        String[] response = exchangeDataString(data);
        if (response == null) {
            return null;
        } else {
            // Each reply element maps to true only when it equals exactly 1, so [1, 0] gives
            // [true, false]. A null reply is passed on as null.
            boolean[] ret = new boolean[response.length];
            for (int i = 0; i < response.length; i++) {
                ret[i] = "1".equals(response[i]);
            }
            return ret;
        }
    }

    @Override
    public void scriptFlush() throws IOException {
        List<Object> data = new ArrayList<Object>();
        data.add("script");
        data.add(this.getTableId());
        data.add("flush");
        // The reply is discarded, so only an IOException signals failure.
        exchangeDataString(data);
    }

    @Override
    public String scriptLoad(String script) throws IOException {
        List<Object> data = new ArrayList<Object>();
        data.add("script");
        data.add(this.getTableId());
        data.add("load");
        List<String> values = new ArrayList<String>();
        values.add(script);
        data.add(values);
        // The script text is the only value sent, and only the first reply element is returned.
        return exchangeDataString(data)[0];
    }
}
