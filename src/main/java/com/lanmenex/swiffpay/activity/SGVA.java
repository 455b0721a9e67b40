/*
 * Captures a signature and returns it as the result. SignaturePad draws each finger stroke onto
 * its own white bitmap and, when a stroke ends, calls onReceiveSignature, which enables OK. OK
 * passes that bitmap through CustomBitmap.convertBitmapToByte, encodes the bytes as Base64 and
 * finishes with them. Clear paints the bitmap white again and disables OK. The pad must have been
 * laid out, which gives it its bitmap and canvas, before any touch or draw reaches it.
 */
package com.lanmenex.swiffpay.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.listener.SignatureListener;
import com.lanmenex.swiffpay.utils.CustomBitmap;
import com.lanmenex.swiffpay.utils.Helper;

/**
 * Signature capture. The customer signs on the pad; OK returns RESULT_OK with the "signature"
 * extra, the drawing as a 1-bit bitmap in Base64. Back returns RESULT_CANCELED. OK is enabled
 * once a stroke is drawn. A false "show_actionbar" extra hides the action bar.
 */
public class SGVA extends ActionBarActivity implements SignatureListener {
	private SignaturePad pad;
	private Button ok_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra defaults to true, so a caller that sends nothing gets the titled action bar.
		if (getIntent().getBooleanExtra("show_actionbar", true)) {
			Helper.initActionBar(this, getResources().getString(R.string.signature_title));
		} else {
			getSupportActionBar().hide();
		}
		setContentView(R.layout.signature);

		((TextView) findViewById(R.id.signature_amount)).setText(getIntent().getStringExtra("amount"));
		// The activity is its own listener, so each finished stroke comes back to
		// onReceiveSignature below.
		pad = new SignaturePad(this, this);
		((FrameLayout) findViewById(R.id.signature_pad)).addView(pad);

		ok_btn = (Button) findViewById(R.id.signature_ok_btn);
		// OK stays disabled until the pad reports a finished stroke, so it cannot return a bitmap
		// nobody has drawn on.
		ok_btn.setEnabled(false);
		ok_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				// NO_WRAP keeps the Base64 on one line, without the newline every 76 characters
				// that the default flag adds.
				result.putExtra("signature", Base64.encodeToString(CustomBitmap.convertBitmapToByte(pad.bitmap), Base64.NO_WRAP));
				setResult(RESULT_OK, result);
				finish();
			}
		});
		findViewById(R.id.signature_clear_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pad.clear();
				ok_btn.setEnabled(false);
			}
		});
	}

	@Override
	public void onReceiveSignature() {
		ok_btn.setEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow set by initActionBar arrives as android.R.id.home, and finishing without
		// setResult gives the caller RESULT_CANCELED.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Draws finger strokes in black on a white bitmap and tells the listener when a stroke ends.
	 */
	private static class SignaturePad extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path path = new Path();
		private final SignatureListener listener;
		private Bitmap bitmap;
		private Canvas canvas;

		SignaturePad(Context context, SignatureListener listener) {
			super(context);
			this.listener = listener;
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			// The width is six density-independent pixels, so on a screen with density 2 the
			// stroke is 12 pixels wide.
			paint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Zero sizes are skipped. Any real size replaces the bitmap with a blank one, so
			// strokes drawn before a resize are lost.
			if (w <= 0 || h <= 0) {
				return;
			}
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
		}

		@Override
		protected void onDraw(Canvas c) {
			// Committed strokes come from the bitmap, and the stroke still in progress is drawn
			// over it from path, so it shows while the finger moves.
			c.drawBitmap(bitmap, 0, 0, null);
			c.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				path.moveTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				path.lineTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_UP:
				path.lineTo(event.getX(), event.getY());
				// The finished stroke is burned into the bitmap and path is emptied, so the bitmap
				// alone holds everything OK will encode.
				canvas.drawPath(path, paint);
				path.reset();
				listener.onReceiveSignature();
				break;
			default:
				// Returning false leaves other actions to the parent, and path is left as it was.
				return false;
			}
			invalidate();
			return true;
		}

		void clear() {
			// There is no canvas before the first layout, so there is nothing to clear. Only the
			// bitmap is repainted and the listener is not called, so the activity disables OK
			// itself.
			if (canvas != null) {
				canvas.drawColor(Color.WHITE);
				invalidate();
			}
		}
	}
}
