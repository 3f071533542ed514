/*
 * Holds the attributes every page element shares and maps them between page data, Lua maps and
 * Java fields by reflection. mergeFromModelData and mergeFromMap pass each key to mergeAttribute.
 * It handles "id", "margin" and "padding" itself and otherwise looks up the public field of that
 * name on the runtime class, converting the value through convert. Subclasses override
 * mergeAttribute for their own keys and hand the rest back. fillSelfMap and fillMap work the other
 * way, writing every field that has a value into a map under its name.
 */
package com.hp.eos.android.model;

import android.util.Log;

import com.hp.eos.android.model.data.ModelData;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * The attributes of one page element. An attribute is set from page data or a Lua map by its
 * name: the public field of that name, "id" for itemId, and the "margin" and "padding" shorthands.
 */
public class UIModel implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private static final String TAG = UIModel.class.getSimpleName();

    /**
     * Each value has five capturing groups: the whole value, the number, its fraction, the percent
     * sign and "auto". For "-1.5 %" these are "-1.5 %", "-1.5", ".5", "%" and null.
     */
    private static final String VALUE = "((-?\\d+(\\.\\d+)?)\\s*(%)?|(auto))";

    /**
     * One to four lengths (top, right, bottom, left) as CSS writes them; every value has five
     * groups, so the values are groups 1, 6, 11 and 16.
     */
    public static final Pattern PATTERN_MARGIN_PADDING = Pattern.compile("^\\s*" + VALUE
            + "(?:\\s+" + VALUE + "(?:\\s+" + VALUE + "(?:\\s+" + VALUE + ")?)?)?\\s*$");

    public String qName;
    public String itemId;
    public UIModel parent;

    public boolean hidden;
    public boolean touchDisabled;
    /**
     * Records whether data ever named touchDisabled, since the boolean field alone cannot tell an
     * explicit false from the default; it is not public, so data cannot set it by field name.
     */
    private boolean hasTouchDisabled;

    /**
     * Every size and side starts unset, so getValue gives 0 and fillSelfMap leaves it out until
     * data sets it.
     */
    public PNum width = PNum.pnumWithObject(null);
    public PNum height = PNum.pnumWithObject(null);
    public PNum marginTop = PNum.pnumWithObject(null);
    public PNum marginRight = PNum.pnumWithObject(null);
    public PNum marginBottom = PNum.pnumWithObject(null);
    public PNum marginLeft = PNum.pnumWithObject(null);
    public PNum paddingTop = PNum.pnumWithObject(null);
    public PNum paddingRight = PNum.pnumWithObject(null);
    public PNum paddingBottom = PNum.pnumWithObject(null);
    public PNum paddingLeft = PNum.pnumWithObject(null);
    public String margin;
    public String padding;

    /**
     * Unlike the other lengths, this starts as null rather than unset, so getBorderWidth can
     * return null.
     */
    public PNum borderWidth;
    public Object borderColor;
    /**
     * NaN marks each of these floats as not set, and fillSelfMap leaves NaN out of the map.
     */
    public float borderAlpha = Float.NaN;
    public float cornerRadius = Float.NaN;

    public float alpha = Float.NaN;
    public float rotation;
    public float rotationX;
    public float rotationY;
    /**
     * A scale of 1 leaves the size as it is.
     */
    public float scaleX = 1;
    public float scaleY = 1;
    public Object transform;

    public Object backgroundColor;
    public Object backgroundImage;
    public Object backgroundGradient;
    public float backgroundAlpha = Float.NaN;
    public String backgroundScale;

    public Object ontouchdown;
    public Object ontouchup;
    public Object ontouchmove;
    public Object onchange;

    public String data;

    /**
     * Keys are merged in the order keys() gives them, so when both "margin" and "marginTop"
     * appear, whichever is merged last decides the top margin.
     */
    public void mergeFromModelData(ModelData modelData) {
        for (String key : modelData.keys()) {
            mergeAttribute(key, modelData.get(key));
        }
    }

    public void mergeFromMap(Map<String, ?> map) {
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            mergeAttribute(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Sets one attribute; an unknown name or a value of the wrong kind is ignored.
     */
    protected void mergeAttribute(String key, Object value) {
        if ("id".equals(key)) {
            // Any value becomes text, so a Double 3.0 becomes the id "3.0".
            itemId = value == null ? null : String.valueOf(value);
        } else if ("margin".equals(key)) {
            setMargin(value == null ? null : String.valueOf(value));
        } else if ("padding".equals(key)) {
            setPadding(value == null ? null : String.valueOf(value));
        } else {
            if ("touchDisabled".equals(key)) {
                // This is marked before the field is set, so a value that fails to convert still
                // counts as given.
                hasTouchDisabled = true;
            }
            try {
                // getField sees only public fields, inherited ones included, of the runtime class,
                // so each subclass's public fields become attributes too.
                Field field = getClass().getField(key);
                // Static fields and the parent link are skipped, so data never replaces a constant
                // or the parent.
                if (!Modifier.isStatic(field.getModifiers()) && field.getType() != UIModel.class) {
                    Object converted = convert(field.getType(), value);
                    // A null cannot be stored in a primitive field, so a null value leaves a float
                    // or boolean as it was, while an object field is cleared.
                    if (converted != null || !field.getType().isPrimitive()) {
                        field.set(this, converted);
                    }
                }
            } catch (NoSuchFieldException e) {
                // not an attribute of this model
            } catch (Exception e) {
                Log.w(TAG, "Unable to set " + key + " of " + qName + " to " + value);
            }
        }
    }

    /**
     * The value as the field type takes it, or null.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected static Object convert(Class<?> type, Object value) {
        if (value == null) {
            return null;
        } else if (type == PNum.class) {
            return PNum.pnumWithObject(value);
        } else if (type == float.class || type == Float.class) {
            // A Number converts directly; text is trimmed and parsed, and text that does not parse
            // throws.
            return value instanceof Number ? ((Number) value).floatValue()
                    : NumberUtils.createFloat(String.valueOf(value).trim());
        } else if (type == int.class || type == Integer.class) {
            // A Number is truncated, so 2.9 gives 2; text goes through Integer.decode, so "0x10"
            // gives 16.
            return value instanceof Number ? ((Number) value).intValue()
                    : NumberUtils.createInteger(String.valueOf(value).trim());
        } else if (type == boolean.class || type == Boolean.class) {
            // Boolean.valueOf is true only for "true" in any case, so "yes" gives false.
            return value instanceof Boolean ? value : Boolean.valueOf(String.valueOf(value).trim());
        } else if (type == String.class) {
            return String.valueOf(value);
        } else if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                // A constant matches by identity or by its exact, case-sensitive name, so
                // "KeyboardTypeNumber" matches but "number" does not; an unmatched name gives
                // null.
                if (constant == value || ((Enum) constant).name().equals(String.valueOf(value))) {
                    return constant;
                }
            }
            return null;
        } else if (type.isInstance(value)) {
            return value;
        }
        return null;
    }

    /**
     * The attributes that were given a value.
     */
    public void fillSelfMap(Map<String, Object> map) {
        for (Field field : getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.getType() == UIModel.class) {
                continue;
            }
            try {
                Object value = field.get(this);
                if (value instanceof PNum) {
                    // A set length is written as text: fixed 12 gives "12.0", 50% gives "50.0%",
                    // auto gives "auto".
                    value = ((PNum) value).isNotNull() ? value.toString() : null;
                } else if (value instanceof Float && ((Float) value).isNaN()) {
                    value = null;
                }
                // Only null values, NaN floats and unset lengths are left out, so false booleans
                // and zero ints are still written; values that are models are skipped.
                if (value != null && !(value instanceof UIModel)) {
                    map.put(field.getName(), value);
                }
            } catch (IllegalAccessException e) {
                Log.w(TAG, "Unable to read " + field.getName());
            }
        }
        // The itemId field is written under "id" as the data names it, and any "itemId" entry is
        // removed.
        if (itemId != null) {
            map.put("id", itemId);
        }
        map.remove("itemId");
    }

    /**
     * The whole model as Lua reads it.
     */
    public void fillMap(Map<String, Object> map) {
        fillSelfMap(map);
        map.put("hidden", hidden);
        map.put("touchDisabled", touchDisabled);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy is shallow: lengths, handlers and the parent are shared with the original.
        return super.clone();
    }

    /**
     * Drops the handlers; the functions themselves are released when they are collected, since a
     * copy of this model may still hold them.
     */
    public void destory() {
        ontouchdown = null;
        ontouchup = null;
        ontouchmove = null;
        onchange = null;
    }

    public String getItemId() {
        return itemId;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isTouchDisabled() {
        return touchDisabled;
    }

    public void setTouchDisabled(boolean touchDisabled) {
        this.touchDisabled = touchDisabled;
    }

    public boolean isHasTouchDisabled() {
        return hasTouchDisabled;
    }

    public void setHasTouchDisabled(boolean hasTouchDisabled) {
        this.hasTouchDisabled = hasTouchDisabled;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public Object getTransform() {
        return transform;
    }

    public PNum getHeight() {
        return height;
    }

    public PNum getMarginTop() {
        return marginTop;
    }

    public PNum getMarginRight() {
        return marginRight;
    }

    public PNum getMarginBottom() {
        return marginBottom;
    }

    public PNum getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(PNum marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void setMarginTop(PNum marginTop) {
        this.marginTop = marginTop;
    }

    public PNum getPaddingTop() {
        return paddingTop;
    }

    public PNum getPaddingRight() {
        return paddingRight;
    }

    public PNum getPaddingBottom() {
        return paddingBottom;
    }

    public PNum getPaddingLeft() {
        return paddingLeft;
    }

    /**
     * A missing right value takes the top one, a missing bottom the top, a missing left the right.
     */
    private PNum[] parseShorthand(String text) {
        // Null or empty text returns null, and the callers then change nothing.
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        Matcher matcher = PATTERN_MARGIN_PADDING.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        // "10 20" gives top 10, right 20, bottom 10 from top and left 20 from right; "10 20 30"
        // makes the bottom 30 and still leaves the left at 20. A side that is filled in this way
        // shares its PNum object with the side it copies.
        PNum top = PNum.pnumWithObject(matcher.group(1));
        PNum right = PNum.pnumWithObject(matcher.group(6), top);
        PNum bottom = PNum.pnumWithObject(matcher.group(11), top);
        PNum left = PNum.pnumWithObject(matcher.group(16), right);
        return new PNum[] { top, right, bottom, left };
    }

    private void setMargin(String margin) {
        PNum[] values = parseShorthand(margin);
        // Text that does not match, such as "10px", leaves both the shorthand and all four sides
        // unchanged.
        if (values != null) {
            this.margin = margin;
            marginTop = values[0];
            marginRight = values[1];
            marginBottom = values[2];
            marginLeft = values[3];
        }
    }

    public void setPadding(String padding) {
        PNum[] values = parseShorthand(padding);
        if (values != null) {
            this.padding = padding;
            paddingTop = values[0];
            paddingRight = values[1];
            paddingBottom = values[2];
            paddingLeft = values[3];
        }
    }

    public Object getOnchange() {
        return onchange;
    }

    public void setOnchange(Object onchange) {
        this.onchange = onchange;
    }

    public Object getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Object backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Object getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(Object backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public Object getBackgroundGradient() {
        return backgroundGradient;
    }

    public void setBackgroundGradient(Object backgroundGradient) {
        this.backgroundGradient = backgroundGradient;
    }

    public float getBackgroundAlpha() {
        return backgroundAlpha;
    }

    public void setBackgroundAlpha(float backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
    }

    public String getBackgroundScale() {
        return backgroundScale;
    }

    public void setBackgroundScale(String backgroundScale) {
        this.backgroundScale = backgroundScale;
    }

    public PNum getBorderWidth() {
        return borderWidth;
    }

    public Object getBorderColor() {
        return borderColor;
    }

    public float getBorderAlpha() {
        return borderAlpha;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public String getData() {
        return data;
    }
}
