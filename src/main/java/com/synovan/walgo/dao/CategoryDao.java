/*
 * Storage operations for categories: adding, updating, listing all, and fetching one by its row
 * id.
 */
package com.synovan.walgo.dao;

import com.synovan.walgo.domain.Category;

import java.util.List;

public interface CategoryDao {

    void addCategory(Category cat);

    List<Category> getAll();

    void updateCategory(Category cat);

    Category getCategory(long rowId);

}
