/*
 * Draws a scrollable timetable in which rooms form the columns, hours form the rows, and each
 * session is a box placed by its room and its start and end times. A few offscreen TextViews are
 * reused as stamps: each is laid out by hand, given new text, and drawn onto the canvas at a
 * translated position. Touch drags change the scroll offset mPosizione, which is clamped and
 * followed by a redraw. A tap is matched against the on-screen rectangles that drawSessioni stored
 * during the last draw, and the hit session id is passed to the OnSessioneClick listener.
 */
package com.pellaTia.apptc20.sinottico;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.touchimage.Vettore2D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SinotticoView extends View implements View.OnTouchListener {

	/**
	 * Sizes are in dp and are multiplied by mDensity wherever they are used; an hour row is two
	 * cells tall, and each cell is half an hour.
	 */
	private final int ALTEZZA_CELLE = 100;
	private final int LARGHEZZA_CELLE = 200;
	private final int LARGHEZZA_ORE = 80;
	private final int ALTEZZA_SALE = 50;
	private final int COLORE_BARRA_SALE = Color.DKGRAY;
	private final int COLORE_TXT_SALE = Color.WHITE;
	
	private int colorePrincipale = Color.BLUE;
	/**
	 * A null argument keeps the current colour. The shared rounded background is restyled in
	 * place, so the change shows on the next redraw.
	 */
	public void setColori(Integer cP, Integer cT) {
		
		if (cP != null) colorePrincipale = cP;
		if (cT != null) coloreTesti = cT;
		
		GradientDrawable gd = (GradientDrawable) txtVSessioni.getBackground();
		gd.setStroke((int)(1*mDensity), coloreTesti);
		gd.setColor(colorePrincipale);
		txtVSessioni.setTextColor(coloreTesti);
	}

	private int coloreTesti = Color.YELLOW;
	/**
	 * Field initializers run after super(context, attrs), so getContext() is already available
	 * here.
	 */
	private final int COLORE_SFONDO = getContext().getResources().getColor(
			android.R.color.background_light);

	private int[] ore;
	private ArrayList<String> sale;
	private ArrayList<String[]> sessioni;

	private Paint mPaint = new Paint();
	private Paint mPaintTick = new Paint();
	private Paint mPaintRect = new Paint();

	private Vettore2D mPosizione;

	private final float mDensity;
	private float screenHeight;
	private float screenWidth;

	private SimpleTouchHelper mTouchHelper;

	/**
	 * Maps a session id to its on-screen rectangle {left, top, right, bottom} from the most recent
	 * draw; each draw overwrites the entry for each drawn id.
	 */
	private HashMap<String, int[]> sezioniPosizionate;

	private final TextView txtVSessioni;
	private final TextView txtVSale;
	private final TextView txtVOre;
	private final TextView txtVFillSale;
	private final TextView txtVFillOre;

	public SinotticoView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mPaintRect.setColor(Color.BLUE);
		mPaintRect.setStyle(Paint.Style.FILL);

		mDensity = getContext().getResources().getDisplayMetrics().density;
		screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
		screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		mPaint.setStrokeWidth(1 * mDensity);
		mPaintTick.setStrokeWidth(2 * mDensity);

		mTouchHelper = new SimpleTouchHelper(mDensity);

		sezioniPosizionate = new HashMap<String, int[]>();

		txtVSessioni = new TextView(getContext());
		txtVSessioni.setBackgroundResource(R.drawable.rounded_corners);
		GradientDrawable gd = (GradientDrawable) txtVSessioni.getBackground();
		gd.setStroke((int)(1*mDensity), coloreTesti);
		gd.setColor(colorePrincipale);
		txtVSessioni.setTextColor(coloreTesti);
		txtVSessioni.setTextSize(18);

		txtVSale = new TextView(getContext());
		// These TextViews are never attached to a layout, so layout() gives them a real size; a
		// view that has not been laid out has zero size and draws nothing.
		txtVSale.setLayoutParams(new ViewGroup.LayoutParams((int) (mDensity
				* LARGHEZZA_CELLE), (int) (mDensity * ALTEZZA_SALE)));
		txtVSale.layout(0, 0, (int) (mDensity * LARGHEZZA_CELLE),
				(int) (mDensity * ALTEZZA_SALE));
		txtVSale.setGravity(Gravity.CENTER);
		txtVSale.setTextSize(18);
		txtVSale.setTextColor(COLORE_TXT_SALE);
		txtVSale.setBackgroundColor(COLORE_BARRA_SALE);

		txtVOre = new TextView(getContext());
		txtVOre.setLayoutParams(new ViewGroup.LayoutParams((int) (mDensity * LARGHEZZA_ORE),
				(int) (mDensity * ALTEZZA_CELLE * 2)));
		txtVOre.layout(0, 0, (int) (mDensity * LARGHEZZA_ORE), (int) (mDensity * ALTEZZA_CELLE * 2));
		txtVOre.setTextSize(18);
		txtVOre.setBackgroundColor(COLORE_SFONDO);

		txtVFillSale = new TextView(getContext());
		txtVFillSale.setLayoutParams(new ViewGroup.LayoutParams((int) (mDensity
				* LARGHEZZA_ORE), (int) (mDensity * ALTEZZA_SALE)));
		txtVFillSale.layout(0, 0, (int) (mDensity * LARGHEZZA_ORE),
				(int) (mDensity * ALTEZZA_SALE));
		txtVFillSale.setGravity(Gravity.CENTER);
		txtVFillSale.setBackgroundColor(COLORE_BARRA_SALE);

		txtVFillOre = new TextView(getContext());
		// The hour column begins with an 85dp blank block under the header, so the first hour
		// label starts 135dp from the top.
		txtVFillOre.setLayoutParams(new ViewGroup.LayoutParams((int) (mDensity
				* LARGHEZZA_ORE), (int) (mDensity * 85)));
		txtVFillOre.layout(0, 0, (int) (mDensity * LARGHEZZA_ORE),
				(int) (mDensity * 85));
		txtVFillOre.setGravity(Gravity.CENTER);
		txtVFillOre.setBackgroundColor(COLORE_SFONDO);

		setOnTouchListener(this);
	}

	private OnSessioneClick mOnSessioneClick;

	public void setOnSessioneClick(OnSessioneClick onSessioneClick) {
		mOnSessioneClick = onSessioneClick;
	}

	/**
	 * This creates mPosizione, which onDraw and drawGrid dereference as soon as sale is non-null.
	 */
	public void reset() {
		mPosizione = new Vettore2D(0, 0);
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(COLORE_SFONDO);

		if (sale != null) {
			// The offset is zero or negative, so a single translate moves all content; the helpers
			// below add back parts of the offset to pin headers.
			canvas.translate(mPosizione.getX(), mPosizione.getY());
			drawGrid(canvas);
			if (sessioni.size() > 0)
				drawSessioni(canvas);

			// The hour column and room header are drawn after the sessions so they stay on top
			// while scrolling; the header is drawn last so it covers the hour column.
			drawOre(canvas);
			drawSale(canvas);
		}
	}

	private void drawGrid(Canvas canvas) {
		// Subtracting the Y offset keeps each vertical line starting just under the room header on
		// screen. Each line ends at the content bottom or one screen height lower, whichever is
		// smaller.
		for (int i = 0; i < sale.size(); i++)
			canvas.drawLine((LARGHEZZA_CELLE * (i + 1) + LARGHEZZA_ORE)
					* mDensity,
					ALTEZZA_SALE * mDensity - mPosizione.getY(), (LARGHEZZA_CELLE * (i + 1)
							+ LARGHEZZA_ORE)
							* mDensity,
					Math.min(
							(ALTEZZA_CELLE * (ore.length * 2) + ALTEZZA_SALE + ALTEZZA_CELLE)
									* mDensity,
							ALTEZZA_SALE * mDensity - mPosizione.getY() + screenHeight),
					mPaintTick);

		// With ore.length=3 this draws 7 lines, 100dp apart from 150dp. Even i uses the 2dp tick
		// paint (full hours), odd i the 1dp paint (half hours).
		for (int i = 0; i < (ore.length * 2) + 1; i++)
			canvas.drawLine(LARGHEZZA_ORE * mDensity - mPosizione.getX(),
					(ALTEZZA_CELLE + ALTEZZA_SALE + i * ALTEZZA_CELLE)
							* mDensity,
							Math.min(
									(LARGHEZZA_ORE + sale.size() * LARGHEZZA_CELLE)
											* mDensity,
											LARGHEZZA_ORE * mDensity - mPosizione.getX()
											+ screenWidth),
											(ALTEZZA_CELLE + ALTEZZA_SALE + i * ALTEZZA_CELLE)
													* mDensity, (i % 2 == 1) ? mPaint : mPaintTick);

	}

	private void drawSale(Canvas canvas) {
		canvas.save();
		// Cancelling the vertical offset pins the header to the top while it still scrolls
		// sideways with the columns.
		canvas.translate(0, -mPosizione.getY());
		txtVFillSale.draw(canvas);
		canvas.translate((int) (mDensity * LARGHEZZA_ORE), 0);
		for (String sala : sale) {
			
			// The HTML is reduced to plain text for the room label.
			txtVSale.setText(Html.fromHtml(sala).toString());
			txtVSale.draw(canvas);
			canvas.translate((int) (mDensity * LARGHEZZA_CELLE), 0);
		}
		
		canvas.restore();
	}

	private void drawOre(Canvas canvas) {
		canvas.save();
		// Cancelling the horizontal offset pins the hour column to the left edge while it scrolls
		// vertically.
		canvas.translate(-mPosizione.getX(), (int) (mDensity * ALTEZZA_SALE));
		txtVFillOre.draw(canvas);
		canvas.translate(0, (int) (mDensity * 85));
		
		for (int i = 0; i < ore.length; i++) {
			txtVOre.setText(Integer.toString(ore[i]) + ":00");
			txtVOre.draw(canvas);
			canvas.translate(0, (int) (mDensity * ALTEZZA_CELLE * 2));
		}
		
		// A blank label after the last hour paints background below the final row.
		txtVOre.setText(" ");
		txtVOre.draw(canvas);
		
		canvas.restore();
	}

	private void drawSessioni(Canvas canvas) {
		for (String[] sessione : sessioni) {
			// The column comes from the position of sessione[4] in sale. Fields used are 0 id, 1
			// HTML title, 2 and 3 "HH:MM" times, 4 room, 5 flags.
			int sx = (int) (mDensity * LARGHEZZA_ORE) + (int) (sale
					.indexOf(sessione[4]) * LARGHEZZA_CELLE * mDensity);
			int ex = (int) (sx + LARGHEZZA_CELLE * mDensity);

			// Each time must contain a colon and numeric parts, or split and parseInt throw.
			String[] inizio = sessione[2].split(":");
			int h1 = Integer.parseInt(inizio[0]);
			int m1 = Integer.parseInt(inizio[1]);
			// Example at density 1 with ore[0]=9 and start "10:30": (1.5*200 + 50 + 30/30*100) =
			// 450, which is the grid line for 10:30; 9:00 gives 150, the first line.
			int sy = (int) (((h1 - ore[0] + 0.5) * ALTEZZA_CELLE * 2
					+ ALTEZZA_SALE + m1 / 30f * ALTEZZA_CELLE) * mDensity);

			String[] fine = sessione[3].split(":");
			int h2 = Integer.parseInt(fine[0]);
			int m2 = Integer.parseInt(fine[1]);
			int ey = (int) (((h2 - ore[0] + 0.5) * ALTEZZA_CELLE * 2
					+ ALTEZZA_SALE + m2 / 30f * ALTEZZA_CELLE) * mDensity);

			if ((sx > mPosizione.getX()
					|| ex < mPosizione.getX() + screenWidth)
					&& (sy > mPosizione.getY()
					|| ey < mPosizione.getY() + screenHeight)) {
				canvas.save();
				canvas.translate(sx, sy);
				txtVSessioni
						.setLayoutParams(new ViewGroup.LayoutParams(ex - sx, ey - sy));
				// The box is laid out to the session's size so that getHeight below returns that
				// height.
				txtVSessioni.layout(sx, sy, ex, ey);

				if (sessione[5].startsWith("1"))// E' una sessione easy
				{
					if (sessione[5].endsWith("1"))// Deve essere riassunta
						txtVSessioni
								.setCompoundDrawablesWithIntrinsicBounds(
										0,
										R.drawable.sinottico_easyabstract,
										0, 0);
					else
						txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(
								0, R.drawable.sinottico_easyrec, 0, 0);
				} else {
					if (sessione[5].endsWith("1"))// Deve essere riassunta
						txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(
								0, R.drawable.sinottico_abstract, 0, 0);
					else
						txtVSessioni
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										0, 0);
				}
				// The line count is the height left under the top icon divided by the line height,
				// e.g. (300 - 48) / 28 = 9 lines, after which the text is cut with an ellipsis.
				float rig = ((float) txtVSessioni.getHeight() - (txtVSessioni
						.getCompoundDrawables()[1] != null ? txtVSessioni
						.getCompoundDrawables()[1].getIntrinsicHeight() : 0))
						/ (float) txtVSessioni.getLineHeight();
				txtVSessioni.setMaxLines((int) rig);
				txtVSessioni.setEllipsize(TextUtils.TruncateAt.END);
				txtVSessioni.setText(Html.fromHtml(sessione[1]));
				txtVSessioni.draw(canvas);
				canvas.restore();
			}
			// Adding the negative offset turns content coordinates into screen coordinates, e.g.
			// sx=280 with offset -100 is stored as 180, matching raw touch positions.
			int[] coordinate = { (int) (sx + mPosizione.getX()),
					(int) (sy + mPosizione.getY()),
					(int) (ex + mPosizione.getX()),
					(int) (ey + mPosizione.getY()) };
			sezioniPosizionate.put(sessione[0], coordinate);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		Log.w("MOVE", "Evento: " + event.toString());

		// The helper sees every event, so its click and movement state stays current.
		mTouchHelper.processaEvento(event);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (mTouchHelper.wasClick()) {
				// Only the first pointer's position is used for the hit test.
				Vettore2D punto = new Vettore2D(event.getX(0), event.getY(0));
				String id = getSessione(punto);
				// The click flag is cleared so one tap fires the listener at most once.
				mTouchHelper.setClick(false);

				if (mOnSessioneClick != null && id != null)
					mOnSessioneClick.onSessioneClick(id);
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && mPosizione != null && sale != null) {
			// deltaMovimento(0) is the movement of pointer 0 since the previous event.
			mPosizione.aggiungi(mTouchHelper.deltaMovimento(0));

			// The offset is never positive, and never more negative than the content size minus
			// the visible area, so scrolling stops at both edges; content smaller than the view
			// stays at 0.
			if (mPosizione.getX() < -(LARGHEZZA_ORE * mDensity + sale.size()
					* LARGHEZZA_CELLE * mDensity)
					+ screenWidth)
				mPosizione.set(-(LARGHEZZA_ORE * mDensity + sale.size() * LARGHEZZA_CELLE
						* mDensity) + screenWidth, mPosizione.getY());

			// The vertical limit subtracts the action bar and status bar heights, so the context
			// must be an Activity with an action bar.
			if (mPosizione.getY() < -((ore.length * 2) * ALTEZZA_CELLE + ALTEZZA_SALE + ALTEZZA_CELLE)
					* mDensity
					+ screenHeight
					- ((Activity) getContext()).getActionBar().getHeight()
					- getStatusBarHeight())
				mPosizione.set(mPosizione.getX(),
						-((ore.length * 2) * ALTEZZA_CELLE + ALTEZZA_SALE + ALTEZZA_CELLE)
								* mDensity
								+ screenHeight
								- ((Activity) getContext()).getActionBar()
										.getHeight() - getStatusBarHeight());
			if (mPosizione.getX() > 0)
				mPosizione.set(0, mPosizione.getY());
			if (mPosizione.getY() > 0)
				mPosizione.set(mPosizione.getX(), 0);

			invalidate();
		}

		// Returning true consumes every event, so this view receives the whole gesture.
		return true;
	}

	/**
	 * Strict comparisons exclude touches on a box edge. When boxes overlap, the result follows
	 * HashMap iteration order.
	 */
	private String getSessione(Vettore2D punto) {
		int x = (int) punto.getX();
		int y = (int) punto.getY();

		for (Map.Entry<String, int[]> entry : sezioniPosizionate.entrySet()) {
			int[] c = entry.getValue();

			if (c[0] < x && c[1] < y && c[2] > x && c[3] > y) {
				Log.w("SESSIONE",
						"trovata la sessione" + entry.getKey());
				return entry.getKey();
			}
		}
		Log.w("SESSIONE", "non trovata la sessione");
		return null;
	}

	/**
	 * The top of the visible display frame is the height taken by the status bar above this
	 * window.
	 */
	public int getStatusBarHeight() {
		Rect rect = new Rect();
		Window win = ((Activity) getContext()).getWindow();
		win.getDecorView().getWindowVisibleDisplayFrame(rect);
		return rect.top;
	}

	public interface OnSessioneClick {
		void onSessioneClick(String idSessione);
	}
}
