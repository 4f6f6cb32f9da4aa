// Stand-in for the platform library ev.mana.core: where the access token is kept between starts.
package ev.mana.core.auth

interface TokenStore {
    fun load(): String?
    fun save(token: String?)
}
