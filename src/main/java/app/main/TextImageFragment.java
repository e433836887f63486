package app.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.io.IOException;

import app.shell.TextRenderer;
import config.AppState;
import model.ShadowType;
import model.TextAnchor;
import model.TextStyle;
import util.FontLoader;

/**
 * The text-on-image screen: the text (e.g. selected verses) drawn in the middle of the app's
 * illustration, shrunk to fit.
 */
public class TextImageFragment extends Fragment {

    public static TextImageFragment newInstance(String text) {
        TextImageFragment fragment = new TextImageFragment();
        Bundle arguments = new Bundle();
        arguments.putString("text", text);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String text = requireArguments().getString("text");
        AppState state = ((app.AppContext) requireActivity().getApplication()).getAppState();
        TextRenderer renderer = new TextRenderer(requireContext());
        Bitmap image;
        try {
            image = ((BitmapDrawable) renderer.loadImage(state.getIllustration().get(0))).getBitmap()
                    .copy(Bitmap.Config.ARGB_8888, true);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load the illustration", e);
        }
        TextStyle style = new TextStyle(image.getWidth(), image.getHeight());
        style.setAutoSize(true);
        style.setAnchor(TextAnchor.CENTER);
        style.setShadow(ShadowType.SHADOW, 1);
        FontLoader fonts = new FontLoader();
        fonts.setRegular(Typeface.DEFAULT);
        renderer.measureAndDraw(new Canvas(image), style, fonts, text, null);
        ImageView view = new ImageView(requireContext());
        view.setAdjustViewBounds(true);
        view.setImageBitmap(image);
        view.setContentDescription(text);
        return view;
    }
}
