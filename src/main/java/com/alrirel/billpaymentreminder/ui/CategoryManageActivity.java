/*
 * Lists the item categories as cards and lets the user add, edit, reorder and delete them. The
 * floating button and card clicks open CreateCategoryActivity under separate request codes, and
 * onActivityResult uses the returned category to append a new card or refresh the matching one.
 * Moving a card swaps its ordering value with the nearest category in the database and shifts the
 * card one slot, keeping list order and stored order together. A category still in use cannot be
 * deleted; any other is marked deleted after confirmation and its card removed.
 */
package com.alrirel.billpaymentreminder.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.alrirel.billpaymentreminder.R;
import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.alrirel.billpaymentreminder.data.ItemCategory;
import com.alrirel.billpaymentreminder.ui.widget.CategoryCard;
import com.alrirel.cards.AbstractCard;
import com.alrirel.cards.CardsView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategoryManageActivity extends AppCompatActivity
		implements
			CategoryCard.EventListener,
			CardsView.CardsViewActionListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(CategoryManageActivity.class);

	private CardsView mCardsView;

	/**
	 * Request codes tell onActivityResult whether a returned category is new or edited.
	 */
	private static final int ACTIVITY_REQUEST_CODE_CREATE_CATEGORY = 1;

	private static final int ACTIVITY_REQUEST_CODE_EDIT_CATEGORY = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_category_manage);

		Toolbar toolbar = findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		mCardsView = findViewById(R.id.categoryCardsView);

		mCardsView.setEmptyLabel("Category list empty");
		mCardsView.setInstructionLabel("Press add button in the bottom to add a new category");
		mCardsView.setSwipeDismissEnabled(false);
		mCardsView.setActionListener(this);

		// Cards are added in the order the helper returns; onCardMoved relies on card positions
		// following the stored ordering values.
		for (ItemCategory category : ApplicationEx.getInstance().mDBHelper.getItemCategoriesInOrder())
			mCardsView.addCard(new CategoryCard(category, this), false);

		FloatingActionButton fab = findViewById(R.id.addButton);
		fab.setOnClickListener(v -> {

			final Intent intent = CreateCategoryActivity.createIntent(CategoryManageActivity.this);
			startActivityForResult(intent, ACTIVITY_REQUEST_CODE_CREATE_CATEGORY);
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case android.R.id.home:
				// Returns RESULT_OK with no data to the caller.
				setResult(RESULT_OK, null);
				finish();
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == ACTIVITY_REQUEST_CODE_EDIT_CATEGORY && resultCode == RESULT_OK) {

			// Updating a category.
			// Iterating through the card view to find the card related to this category id and updating it.
			ItemCategory category = intent.getParcelableExtra(CreateCategoryActivity.CATEGORY_KEY);

			// A result without the category extra changes nothing.
			if (category != null) {

				// Every card is checked by id, and each match gets the edited category.
				int cardCount = mCardsView.getCardCount();

				for (int i = 0; i < cardCount; i++) {

					CategoryCard card = (CategoryCard) mCardsView.getCard(i);

					if (card.mCategory.mID == category.mID)
						card.setCategory(category);
				}
			}
		} else if (requestCode == ACTIVITY_REQUEST_CODE_CREATE_CATEGORY && resultCode == RESULT_OK) {

			// Adding new category
			ItemCategory category = intent.getParcelableExtra(CreateCategoryActivity.CATEGORY_KEY);

			if (category != null)
				mCardsView.addCard(new CategoryCard(category, this), true);
		}
	}

	@Override
	public void onCardMoved(CategoryCard card, boolean moveUp) {

		// get index
		int cardIndex = -1;
		// cardIndex stays -1 if no card has this category's id, and then nothing moves.
		int cardCount = mCardsView.getCardCount();

		for (int i = 0; i < cardCount; i++) {

			CategoryCard catCard = (CategoryCard) mCardsView.getCard(i);

			if (catCard.mCategory.mID == card.mCategory.mID) {
				cardIndex = i;
				break;
			}
		}

		// Only moves that stay inside the list go ahead: the first card cannot move up and the
		// last cannot move down, so with 5 cards, index 4 moving down is ignored.
		if (cardIndex >= 0 && ((cardIndex != 0 || !moveUp) && (cardIndex != cardCount - 1 || moveUp))) {

			// Get adjacent category
			String sort = moveUp ? "desc" : "asc";
			String less = moveUp ? " < " : " > ";

			String selection = " where deleted = 0 and ordering " + less + card.mCategory.mOrdering + " order by ordering "
					+ sort;

			String sql = "select * from category " + selection + ";";
			Cursor cursor = ApplicationEx.getInstance().mDBHelper.getReadableDatabase().rawQuery(sql, null);

			cursor.moveToFirst();

			if (cursor.isAfterLast()) {
				LOGGER.warn("Adjacent category not found. SQL: {}", sql);
				cursor.close();
				return;
			}

			ItemCategory adjCategory = ApplicationEx.getInstance().mDBHelper.unpackItemCategory(cursor);
			cursor.close();

			if (adjCategory == null) {
				LOGGER.warn("Unable to unpack adjacent category. SQL: {}", sql);
				return;
			}

			// swap ordering id's
			int ordering = card.mCategory.mOrdering;
			card.mCategory.mOrdering = adjCategory.mOrdering;
			adjCategory.mOrdering = ordering;

			ApplicationEx.getInstance().mDBHelper.updateCategory(card.mCategory, true, true);
			ApplicationEx.getInstance().mDBHelper.updateCategory(adjCategory, true, true);

			// Remove and reinsert one slot over; the neighbour card slides into cardIndex. Moving
			// index 2 up reinserts at 1, and the card that was at 1 ends at 2.
			mCardsView.removeCard(cardIndex);
			mCardsView.addCard(moveUp ? cardIndex - 1 : cardIndex + 1, card, false);

			// The neighbour card's category object is separate from adjCategory, so it gets the
			// swapped ordering too, and later moves read the right value.
			CategoryCard adjustedCard = (CategoryCard) mCardsView.getCard(cardIndex);
			adjustedCard.mCategory.mOrdering = ordering;
		}
	}

	@Override
	public void onCardDeleted(CategoryCard card) {

		// Only an explanation dialog is shown here, and nothing is deleted.
		if (ApplicationEx.getInstance().mDBHelper.isCategoryUsed(card.mCategory.mID)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(CategoryManageActivity.this);
			builder.setIcon(R.drawable.ic_warning_black_24dp);
			builder.setTitle(R.string.cant_delete_category);
			builder.setMessage(R.string.delete_bills_first);
			builder.setPositiveButton("OK", null);
			builder.show();
			return;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_warning_black_24dp);
		builder.setTitle(R.string.confirm_category_delete);
		builder.setMessage(R.string.delete_category_confirm_question);
		// Deletion happens only on Yes: the category is marked deleted in the database rather than
		// removed, and its card is dropped.
		builder.setPositiveButton(R.string.yes, (dialog, which) -> {
			ApplicationEx.getInstance().mDBHelper.markItemCategoryAsDeleted(card.mCategory.mID);
			mCardsView.removeCard(card);
		});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	@Override
	public void onCardClicked(AbstractCard card) {

		// Only CategoryCard instances are added to this view, so the cast holds; the edit returns
		// through ACTIVITY_REQUEST_CODE_EDIT_CATEGORY.
		CategoryCard categoryCard = (CategoryCard) card;
		startActivityForResult(CreateCategoryActivity.createIntent(this, categoryCard.mCategory),
				ACTIVITY_REQUEST_CODE_EDIT_CATEGORY);
	}

	@Override
	public void onCardLongClicked(AbstractCard card) {

	}

	@Override
	public void onCardDismissed(AbstractCard card) {

	}

	@Override
	public void onCardDismissUndone(AbstractCard card) {

	}
}
