hero|swk|bandit|bandit|none|none|bat|bat|boar|boar|thrower|thrower|taoist|taoist|general|general|archer|archer|master|master|
