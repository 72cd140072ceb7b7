/*
 * Storage operations for cards: adding, deleting and updating one card, and loading all cards.
 */
package com.synovan.walgo.dao;

import com.synovan.walgo.domain.Card;

import java.util.List;

public interface CardDao {

    void addCard(Card card);

    void deleteCard(Card card);

    List<Card> loadAll();

    void updateCard(Card card);

}
