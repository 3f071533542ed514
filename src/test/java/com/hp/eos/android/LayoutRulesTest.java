/*
 * Checks the parsing the layout rests on with concrete values. PNum lengths are read from strings
 * and numbers, style shorthands are spread over the four sides, page data becomes a model tree
 * that a Lua map can later override, and ERect moves, joins and compares by value.
 */
package com.hp.eos.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.model.ButtonModel;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.utils.WidgetFactory;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the layout rests on: lengths, shorthands, models merged from page data and Lua maps,
 * and rectangles.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutRulesTest {

    @Test
    public void lengthsAreFixedPercentageAutoOrUnset() {
        PNum fixed = PNum.pnumWithObject("12");
        assertTrue(fixed.isFixedValue());
        // A fixed length ignores the size it is measured against; 50% of 300 gives 150.
        assertEquals(12f, fixed.getValue(300), 0f);
        PNum percent = PNum.pnumWithObject("50%");
        assertTrue(percent.isPercentage());
        assertEquals(150f, percent.getValue(300), 0f);
        assertEquals(40f, PNum.pnumWithObject(40.0).getValue(300), 0f);

        PNum auto = PNum.pnumWithObject("auto");
        assertTrue(auto.isAuto() && auto.isNotNull());
        // Auto counts as set but measures as the given default, the same as an unset length.
        assertEquals(7f, auto.getValue(300, 7), 0f);
        PNum unset = PNum.pnumWithObject(null);
        assertFalse(unset.isNotNull());
        assertEquals(7f, unset.getValue(300, 7), 0f);
        // A string that is neither a number, a percentage nor auto gives an unset length.
        assertFalse(PNum.pnumWithObject("wide").isNotNull());
        // With no value, the fallback given is returned as the same instance.
        assertSame(fixed, PNum.pnumWithObject(null, fixed));
    }

    @Test
    public void marginAndPaddingShorthandsFillTheMissingSides() {
        UIModel model = new UIModel();
        Map<String, Object> style = new HashMap<String, Object>();
        style.put("margin", "10 20%");
        style.put("padding", "1 2 3");
        model.mergeFromMap(style);
        // Two values give top and bottom the first and right and left the second; 20% of 100 is
        // 20.
        assertEquals(10f, model.marginTop.getValue(100), 0f);
        assertEquals(20f, model.marginRight.getValue(100), 0f);
        assertEquals(10f, model.marginBottom.getValue(100), 0f);
        assertEquals(20f, model.marginLeft.getValue(100), 0f);
        // Three values give top 1, right and left 2, bottom 3.
        assertEquals(3f, model.paddingBottom.getValue(100), 0f);
        assertEquals(2f, model.paddingLeft.getValue(100), 0f);

        model.setPadding("nonsense");
        // A shorthand that cannot be read leaves the earlier padding as it was.
        assertEquals(2f, model.paddingLeft.getValue(100), 0f);
    }

    @Test
    public void modelsMergeFromPageDataAndLuaMaps() {
        // qName picks the model type, and each entry of subitems becomes a child model.
        ViewModel view = WidgetFactory.createModel(ModelDataFactory.parse("{\"qName\": \"view\","
                + " \"id\": \"box\", \"overflow\": \"hidden\", \"layout\": \"flow-y\", \"alpha\": 0.5,"
                + " \"subitems\": [{\"qName\": \"button\", \"label\": \"Go\", \"fontSize\": 14,"
                + " \"onmouseup\": \"up()\", \"touchDisabled\": true}]}"));
        assertEquals("box", view.getItemId());
        assertEquals(ViewModel.OverflowType.OverflowTypeHidden, view.overflow);
        assertEquals(ViewModel.LayoutType.LayoutTypeFlowY, view.getLayout());
        assertEquals(0.5f, view.getAlpha(), 0f);
        ButtonModel button = (ButtonModel) view.getSubitems().get(0);
        // A child model keeps its parent.
        assertSame(view, button.parent);
        assertEquals("Go", button.getLabel());
        assertEquals(14f, button.getFontSize(), 0f);
        assertEquals("up()", button.getOnmouseup());
        // Setting touchDisabled also records that it was set.
        assertTrue(button.isTouchDisabled() && button.isHasTouchDisabled());

        Map<String, Object> lua = new HashMap<String, Object>();
        lua.put("label", "Stop");
        lua.put("width", "25%");
        lua.put("hidden", Boolean.TRUE);
        lua.put("fontSize", "not a number");
        button.mergeFromMap(lua);
        assertEquals("Stop", button.getLabel());
        assertTrue(button.width.isPercentage());
        assertTrue(button.isHidden());
        // A Lua value that is not a number leaves fontSize at its earlier value while the other
        // keys still apply.
        assertEquals(14f, button.getFontSize(), 0f);
        // An unknown qName gives no model rather than an exception.
        assertNull(WidgetFactory.createModel(ModelDataFactory.parse("{\"qName\": \"unknown\"}")));
    }

    @Test
    public void rectanglesMoveJoinAndCompareByValue() {
        ERect rect = new ERect(10, 10, 20, 20);
        // offsetCopy returns a moved rectangle: x 10 + 5 = 15 and y 10 - 5 = 5, size kept.
        assertEquals(new ERect(15, 5, 20, 20), rect.offsetCopy(5, -5));
        // The union spans x 0 to max(30, 5) = 30 and y 10 to max(30, 50) = 50, giving width 30 and
        // height 40.
        assertEquals(new ERect(0, 10, 30, 40), rect.union(new ERect(0, 30, 5, 20)));
        // offset moves the rectangle itself.
        rect.offset(1, 2);
        assertEquals(new ERect(11, 12, 20, 20), rect);
        assertEquals(new ERect(11, 12, 20, 20).hashCode(), rect.hashCode());
        // A difference in height alone makes two rectangles unequal.
        assertNotEquals(new ERect(11, 12, 20, 21), rect);
    }
}
