package com.daldenix.vtecsalemaster.Activity;

import static com.daldenix.vtecsalemaster.Activity.MainActivityTest.logIn;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import com.daldenix.vtecsalemaster.Fragment.Product.SeriesPreview;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.TestApp;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.DocumentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.SeriesDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProductTest {
    @Before
    public void setUp() throws Exception {
        TestApp.backend();
    }

    @Test
    public void aSeriesDownloadsItsContentAndALongPressDeletesIt() throws Exception {
        MainActivity main = logIn();
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class).setup().get();
        TestApp.idleUntil(() -> preview(product) != null, 5000);
        SeriesPreview preview = preview(product);
        int seriesId = preview.getID();
        preview.getView().findViewById(R.id.Product_im_seriespic).performClick();
        TestApp.idleUntil(() -> SeriesDao.getInstance(main).getById(seriesId).isDownload, 30000);
        assertFalse(DocumentDao.getInstance(main).getBySeries_id(seriesId).isEmpty());

        preview.getView().findViewById(R.id.Product_im_seriespic).performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idleUntil(() -> !SeriesDao.getInstance(main).getById(seriesId).isDownload, 10000);
        assertTrue(DocumentDao.getInstance(main).getBySeries_id(seriesId).isEmpty());
    }

    private static SeriesPreview preview(ProductActivity product) {
        for (Fragment f : product.getSupportFragmentManager().getFragments()) {
            if (f instanceof SeriesPreview && f.getView() != null) return (SeriesPreview) f;
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                if (c instanceof SeriesPreview && c.getView() != null) return (SeriesPreview) c;
            }
        }
        return null;
    }
}
